/*
 * Application class that initialises the app's services in a fixed order when the process starts:
 * CleverTap lifecycle tracking, Crashlytics, CleverTap, background FCM token registration, the
 * Facebook SDK and a shared Volley request queue. BFCache is cleared on low memory and on
 * terminate. A Google Analytics tracker is created on first request and then reused.
 */
package co.tortatec.blackfriday.android.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.api.BFCache
import co.tortatec.blackfriday.api.BFRequest

import com.clevertap.android.sdk.ActivityLifecycleCallback
import com.clevertap.android.sdk.CleverTapAPI
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.iid.FirebaseInstanceId
import com.solvalor.kotlin.android.Async
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.volley.Requests

import io.fabric.sdk.android.Fabric

class BFApp : BaseApplication() {
    var mTracker: Tracker? = null

    override fun onCreate() {
        // Registered before super.onCreate, so CleverTap's lifecycle callbacks are in place before
        // the base application's setup runs.
        ActivityLifecycleCallback.register(this)
        super.onCreate()
        initCrashlytics()
        initCleverTap()
        initGCM()
        FacebookSdk.sdkInitialize(applicationContext)
        // The queue built by BFRequest is handed to Requests and started, so later calls through
        // Requests share this one queue.
        Requests.init(BFRequest.newRequestQueue(this))
        Requests.getRequestQueue().start()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        cleanupCache()
    }

    override fun onTerminate() {
        super.onTerminate()
        cleanupCache()
    }

    /**
     * Returns null if getting the default instance throws. It is called again from initGCM when a
     * token arrives, to push that token.
     */
    fun initCleverTap() : CleverTapAPI? {
        var cleverTapAPI: CleverTapAPI? = null
        try {
            cleverTapAPI = CleverTapAPI.getDefaultInstance(applicationContext)
            cleverTapAPI?.enablePersonalization()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return cleverTapAPI
    }
    fun initCrashlytics(){
        Fabric.with(this, Crashlytics())
    }
    fun initGCM() {
        // The lambda's Context parameter is ignored; the work is started through Async.kickoff
        // with Unit.
        Async.kickoff { _: Context ->
            try {
                val instanceId = FirebaseInstanceId.getInstance()
                // On success, Android O and above get a notification channel with id "default"
                // created before the token is pushed to CleverTap.
                instanceId.getInstanceId().addOnSuccessListener { result ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Create channel to show notifications.
                        val channelId = "default"
                        val channelName = "Black friday notification"
                        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                        chan.description = "Black friday notification"
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(chan)
                    }
                    initCleverTap()?.pushFcmRegistrationId(result.token, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start(Unit)
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker, configured from
     * R.xml.googleanalytics.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker {
        if (mTracker == null) {
            val analytics: GoogleAnalytics = GoogleAnalytics.getInstance(this)
            mTracker = analytics.newTracker(R.xml.googleanalytics)
        }
        return mTracker as Tracker
    }

    private fun cleanupCache() {
        try {
            // Any exception from clearing is printed and swallowed, so onLowMemory and onTerminate
            // still complete.
            BFCache.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
