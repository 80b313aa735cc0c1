// Stand-in for Google Analytics (Play Services analytics), which no registry here serves. Each hit
// is kept in memory and logged, so a run shows which screens the app reported.
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class GoogleAnalytics private constructor() {
    fun newTracker(configResId: Int) = Tracker()

    companion object {
        private val instance = GoogleAnalytics()

        fun getInstance(context: Context) = instance
    }
}

class Tracker {
    private var screenName: String? = null

    /** The screen name of each hit sent, oldest first. */
    val screens = mutableListOf<String?>()

    fun setScreenName(name: String?) {
        screenName = name
    }

    fun send(hit: Map<String, String>) {
        screens.add(screenName)
        Log.i("Tracker", "hit $hit on screen $screenName")
    }
}

object HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
