// Stand-in for the CleverTap analytics SDK, which no registry here serves. Events and profile
// pushes are kept in memory and logged, so a run shows what the app reported.
package com.clevertap.android.sdk

import android.app.Application
import android.content.Context
import android.util.Log

class CleverTapAPI private constructor() {
    /** Each event pushed, with its properties, oldest first. */
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val profiles = mutableListOf<Map<String, Any?>>()

    fun enablePersonalization() {}

    fun pushEvent(eventName: String) = pushEvent(eventName, mapOf())

    fun pushEvent(eventName: String, props: Map<String, Any?>) {
        events.add(eventName to props)
        Log.i("CleverTap", "event $eventName $props")
    }

    fun pushProfile(profile: Map<String, Any?>) {
        profiles.add(profile)
        Log.i("CleverTap", "profile $profile")
    }

    fun pushFcmRegistrationId(token: String, register: Boolean) {
        Log.i("CleverTap", "push token $token register=$register")
    }

    companion object {
        private val instance = CleverTapAPI()

        fun getDefaultInstance(context: Context): CleverTapAPI? = instance
    }
}

object ActivityLifecycleCallback {
    fun register(application: Application) {}
}
