/*
 * Keeps app-wide login and preference state. The Facebook token and the email-offer flag live in
 * shared preferences, while the login state reads the request layer's auth token.
 */
package co.tortatec.blackfriday.android.util

import android.content.Context
import android.util.Log
import android.widget.Toast

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.api.BFRequest

import com.facebook.login.LoginManager
import com.solvalor.kotlin.android.delegates.SharedPreferencesDelegate

import org.joda.time.DateTime

object BFSettings {
  var fbAccessToken by SharedPreferencesDelegate("fb_access_token", "")

  /**
   * An empty auth token means logged out.
   */
  val isLoggedIn get() = BFRequest.authToken.isNotEmpty()
  val authToken get() = BFRequest.authToken

  /**
   * The email subscription screen opens once, on the first launch.
   */
  var hasOfferedEmailSubscribe by SharedPreferencesDelegate("bf_settings", false)

  /**
   * Clears the auth token, which makes isLoggedIn false, then the stored Facebook token and the
   * Facebook login session. It shows a short toast only when asked.
   */
  fun logout(ctx: Context, showMessage: Boolean = false) {
    Log.i("BFSettings", "logging you out!!!")
    BFRequest.authToken = ""
    fbAccessToken = ""
    LoginManager.getInstance().logOut()
    if (showMessage) {
      Toast.makeText(ctx, R.string.logout_success, Toast.LENGTH_SHORT).show()
    }
  }

  val currentYear: Int
    get() {
      // Uses the device clock, so the year depends on the current time and time zone.
      val time = DateTime.now()
      return time.year
    }
}
