/*
 * Stand-in for Fabric's kit loader (not served by the registry): a plain stand-in that starts no
 * kits.
 */
package io.fabric.sdk.android

import android.content.Context

open class Kit

object Fabric {
    fun with(context: Context, vararg kits: Kit): Fabric = this
}
