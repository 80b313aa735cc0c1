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
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.api.BFError
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.UserResponse

import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.solvalor.kotlin.android.volley.Requests

import org.junit.Assert.assertTrue
import org.junit.After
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
import java.util.UUID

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
    fun giveDeviceIdAndSignOut() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The settings objects outlive a test in this JVM, as they outlive a screen in the app.
        BFSettings.logout(app)
    }

    /**
     * The request queue outlives a test in this JVM, while the main looper is reset after it: an
     * answer still on its way would be dropped, and Volley would park every later request for the
     * same URL behind it (and the image loader, every later image behind its batch delivery, 100 ms
     * later). So each test lets its requests finish and their answers arrive.
     */
    @After
    fun letRequestsFinish() {
        val queue = Requests.getRequestQueue()
        val current = RequestQueue::class.java.getDeclaredField("mCurrentRequests").apply { isAccessible = true }.get(queue) as Set<*>
        waitFor("the requests to finish") { synchronized(current) { current.isEmpty() } }
        settle(200)
    }

    /** Runs the main looper, its clock going with the real one, until done() holds. */
    fun waitFor(what: String = "the app", timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Lets ms pass on the main looper's clock and the real one, for delayed posts and requests. */
    fun settle(ms: Long = 300) {
        repeat((ms / 10).toInt()) {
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

    /** Every view of type cls under root. */
    fun <V : View> findAll(root: View, cls: Class<V>): List<V> =
            (if (cls.isInstance(root)) listOf(cls.cast(root)) else listOf()) +
                    if (root is ViewGroup) (0 until root.childCount).flatMap { findAll(root.getChildAt(it), cls) } else listOf()

    /** Sends a request through the app's BFRequest and waits for its answer. */
    fun <T : Any> call(request: (Any) -> BFRequest<T>): T {
        var answer: T? = null
        var error: VolleyError? = null
        request(this).send({ answer = it }, { error = it })
        waitFor("an answer") { answer != null || error != null }
        return answer ?: throw AssertionError("request failed: ${BFError.parseError(error)?.message ?: error}")
    }

    /** Joins as a new user; BFRequest keeps the auth token that the server hands back. */
    fun signIn(): String {
        val email = "user-${UUID.randomUUID()}@example.com"
        call { BFRequest(it, "register", mapOf("email" to email, "password" to "secret", "source" to "Android"), UserResponse::class) }
        assertTrue(BFSettings.isLoggedIn)
        return email
    }

    fun screenText(a: Activity) = texts(a.window.decorView)

    fun waitForText(a: Activity, text: String) = waitFor("\"$text\" in ${screenText(a)}") { screenText(a).any { it.contains(text) } }
}
