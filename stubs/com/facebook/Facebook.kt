// Stand-in for the Facebook SDK's sign-in: no Facebook account can be reached from here.
package com.facebook

import android.content.Context
import android.content.Intent

object FacebookSdk {
    fun sdkInitialize(context: Context) {}
}

class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)
    fun onCancel()
    fun onError(error: FacebookException?)
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): CallbackManager = object : CallbackManager {
            // Always false and hands nothing on, unlike the Facebook SDK, which routes login
            // results to registered callbacks.
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}

class AccessToken(val token: String)
