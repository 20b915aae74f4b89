// Stand-in for the Fabric crash-reporting SDK, which no registry here serves: starting it with
// its kits does nothing, and nothing is reported.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    @Suppress("UNUSED_PARAMETER")
    fun with(context: Context, vararg kits: Any) {
    }
}
