// Stand-in for the Facebook SDK's login manager: no Facebook account can be reached from here.
package com.facebook.login

import android.app.Activity
import android.util.Log
import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken?, val recentlyGrantedPermissions: Set<String>?, val recentlyDeniedPermissions: Set<String>?)

class LoginManager private constructor() {
    var accessToken: AccessToken? = null
        private set

    fun logInWithReadPermissions(activity: Activity?, permissions: Collection<String>) {
        Log.i("LoginManager", "stand-in: Facebook sign-in is not available here")
    }

    fun logOut() {
        accessToken = null
    }

    companion object {
        private val instance = LoginManager()

        fun getInstance() = instance
    }
}
