// Stand-in for Crashlytics crash reports, which no registry here serves: it logs the throwable.
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        fun logException(throwable: Throwable) {
            Log.e("Crashlytics", "reported", throwable)
        }
    }
}
