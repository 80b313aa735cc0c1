/*
 * Launch screen that hands its intent's data URI to Router, and only when the router's run returns
 * false does it start MainActivity after 1500 ms. The flags clear the existing task so
 * MainActivity becomes its root. On its first resume the splash only marks itself started, and any
 * later resume finishes it.
 */
package co.tortatec.blackfriday.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.util.Router

import com.solvalor.kotlin.android.extensions.log

class SplashActivity : BFActivity() {
    var hasStarted: Boolean = false

    companion object {
        var INTENT_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        log.i("intent.data=${intent.data}")
        if (Router(this, intent.data).run() == false)
            findViewById<View>(android.R.id.content)?.postDelayed({
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = INTENT_FLAGS
                startActivity(intent)
            }, 1500)
    }

    override fun onResume() {
        super.onResume()
        // The first resume just sets the flag; coming back to the splash later, for example from a
        // screen the router opened, closes it.
        if (hasStarted) finish(); hasStarted = true
    }
}
