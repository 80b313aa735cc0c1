package co.tortatec.blackfriday

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri

import co.tortatec.blackfriday.android.activity.SplashActivity
import co.tortatec.blackfriday.android.app.BFActivity

import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The app's start, run by the README's start command: the host's part only. It opens the splash as
 * a launcher would (with -Dlink=/path as a link's data), then shows each screen the app goes on to,
 * printing its visible text and writing a screenshot under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val intent = Intent(app, SplashActivity::class.java).setAction(Intent.ACTION_MAIN)
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let {
            intent.setAction(Intent.ACTION_VIEW).data = Uri.parse("https://www.shop-deals.example$it")
        }
        launch(SplashActivity::class.java, intent)
        settle(1600)
        var n = 0
        while (shadowOf(app).peekNextStartedActivity() != null) {
            val activity = launchNext().get()
            settle(1500)
            show(activity, ++n)
        }
    }

    private fun show(activity: Activity, n: Int) {
        val fragment = activity.intent.getSerializableExtra("fragment_class") as Class<*>?
        val name = if (activity.javaClass == BFActivity::class.java) fragment!!.simpleName else activity.javaClass.simpleName
        println("== screen $n: $name (${activity.title})")
        screenText(activity).forEach { println("   $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$n-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${file.path}")
    }
}
