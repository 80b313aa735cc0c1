// Stand-in for Fabric, which starts Crashlytics; no registry here serves it.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    fun with(context: Context, vararg kits: Any) {
        Log.i("Fabric", "stand-in: ${kits.size} kit(s), crashes are only logged")
    }
}
