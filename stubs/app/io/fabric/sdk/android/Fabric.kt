/*
 * Stand-in for Fabric's kit loader (not served by the registry): a plain stand-in that only keeps
 * the kits it is given.
 */
package io.fabric.sdk.android

import android.content.Context

open class Kit

object Fabric {
    var kits: List<Kit> = emptyList()
        private set

    fun with(context: Context, vararg kits: Kit): Fabric {
        this.kits = kits.toList()
        return this
    }
}
