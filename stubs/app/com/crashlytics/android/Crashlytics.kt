/*
 * Stand-in for the Crashlytics crash reporter (not served; its service can't be reached): a plain
 * kit that reports nothing.
 */
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
