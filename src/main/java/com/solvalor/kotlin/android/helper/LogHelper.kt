/*
 * Writes info, warning and error messages to Logcat only when BuildConfig.DEBUG is set, so each
 * call does nothing otherwise. The one-argument e logs with the message "ERROR".
 */
package com.solvalor.kotlin.android.helper

import android.util.Log
import com.solvalor.kotlin.android.BuildConfig

class LogHelper(shared: Any) : BaseHelper(shared) {

    /**
     * Evaluated on every call, using the simple class name of shared as the Logcat tag.
     */
    private val tag: String get() = shared::class.java.simpleName

    fun i(msg: String) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg)
        }
    }

    fun w(msg: String, t: Throwable) {
        if (BuildConfig.DEBUG) {
            Log.w(tag, msg, t)
        }
    }

    fun e(t: Throwable) {
        if (BuildConfig.DEBUG) {
            e("ERROR", t)
        }
    }

    fun e(msg: String, t: Throwable) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg, t)
        }
    }

}
