package co.tortatec.blackfriday

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import apiserver.ApiServer

import co.tortatec.blackfriday.android.app.BFActivity

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

import java.net.BindException
import java.time.Duration

/**
 * Runs the app in Robolectric against the API replacement from stubs/, started once per JVM on
 * the port of the api_url setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
abstract class AppTest {
    companion object {
        val server: ApiServer? by lazy {
            try {
                ApiServer().start()
            } catch (e: BindException) {
                null // started already by another class loader of this JVM
            }
        }
    }

    init {
        server
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** A device has an id; Robolectric's has none until it is given one. */
    @Before
    fun giveDeviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    /** Runs the main looper, with time for Volley's threads, until done() holds. */
    fun waitFor(what: String = "the app", timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Lets ms pass on the main looper's clock and the real one, for delayed posts and requests. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun <A : Activity> launch(cls: Class<A>, intent: Intent = Intent(app, cls)): ActivityController<A> =
            Robolectric.buildActivity(cls, intent).setup()

    /** Launches the activity that the app last started, as Android would. */
    fun launchNext(): ActivityController<out Activity> {
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity was started")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** A BFActivity showing fragClass, with the given extras. */
    fun fragmentIntent(fragClass: Class<*>, vararg extras: Pair<String, String>) = Intent(app, BFActivity::class.java).apply {
        putExtra(BFActivity.INTENT_FRAGMENT_CLASS, fragClass)
        extras.forEach { putExtra(it.first, it.second) }
    }

    /** The visible text under v, one entry per shown TextView. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> listOf()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    fun screenText(a: Activity) = texts(a.window.decorView)

    fun waitForText(a: Activity, text: String) = waitFor("\"$text\" in ${screenText(a)}") { screenText(a).any { it.contains(text) } }
}
