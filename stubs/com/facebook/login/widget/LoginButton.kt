// Stand-in for the Facebook SDK's login button: a tap reports that Facebook sign-in is not
// available here.
package com.facebook.login.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

class LoginButton(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    private var permissions: List<String> = listOf()

    fun setReadPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        setOnClickListener {
            callback.onError(FacebookException("Facebook sign-in is not available here."))
        }
    }
}
