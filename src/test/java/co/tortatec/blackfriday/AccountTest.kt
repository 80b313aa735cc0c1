/*
 * Robolectric tests of the account flows, run against the server that AppTest starts. They cover
 * joining and signing in through the sign-in sheet, forgot-password and the Facebook button's
 * answer, the settings rows, saving account settings, and the one-time email subscription offer.
 * Each test drives real views by id through clicks and typing. It then polls with waitFor until a
 * toast, a started activity or a view state shows up, because requests answer asynchronously.
 */
package co.tortatec.blackfriday

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView

import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.fragments.ChangeFragment
import co.tortatec.blackfriday.android.fragments.EmailConfirmFragment
import co.tortatec.blackfriday.android.fragments.EmailSubscribeFragment
import co.tortatec.blackfriday.android.fragments.LoginFragment
import co.tortatec.blackfriday.android.fragments.SettingsFragment
import co.tortatec.blackfriday.android.fragments.WebViewFragment
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.UserResponse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {

    /**
     * The sheet is a support fragment tagged login_fragment. Null means it is not shown, which the
     * tests use to tell that it has closed.
     */
    private fun loginSheet(a: Activity) = (a as FragmentActivity).supportFragmentManager.findFragmentByTag("login_fragment") as LoginFragment?

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun waitForToast(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** The wish list tab's sign-in button opens the sheet; signing in then shows the list. */
    private fun wishlistSignIn(): MainActivity {
        val main = launch(MainActivity::class.java).get()
        // Tab index 3 is the wish list. settle lets the tab switch and its fragment come up before
        // the button is looked up.
        main.supportActionBar!!.let { it.selectTab(it.getTabAt(3)) }
        settle(100)
        click(main, R.id.login_button)
        // The sheet appears after a fragment transaction, so it is polled until it is resumed
        // instead of checked at once.
        waitFor("the sign-in sheet") { loginSheet(main)?.isResumed == true }
        return main
    }

    @Test
    fun joiningSignsInAndRunsTheWaitingAction() {
        val main = wishlistSignIn()
        assertEquals("Join is the first tab", View.GONE, main.findViewById<View>(R.id.login_forgot_password).visibility)
        // nanoTime makes a new address each run, so joining does not reuse an address from an
        // earlier test in this JVM.
        type(main, R.id.login_email_address, "new-${System.nanoTime()}@example.com")
        type(main, R.id.login_password, "pw")
        // The main screen has its own login_button, which opened the sheet, so the submit button
        // is searched for only inside login_holder.
        findAll(main.findViewById(R.id.login_holder), Button::class.java).first { it.id == R.id.login_button }.performClick()
        waitForToast("Your account is ready.")
        assertTrue(BFSettings.isLoggedIn)
        // Signing in from the sheet closes it and then runs the action that opened it, which shows
        // the wish list.
        waitFor("the sheet to close") { loginSheet(main) == null }
        waitFor("the wish list to show") { main.findViewById<View>(R.id.wishlist).visibility == View.VISIBLE }
    }

    @Test
    fun signInChecksThePasswordAndForgotPasswordAndFacebookAnswer() {
        val main = wishlistSignIn()
        val sheet = main.findViewById<View>(R.id.login_holder)
        // login_sign_in switches the sheet from join to sign-in, which shows the forgot-password
        // link and relabels the submit button.
        click(main, R.id.login_sign_in)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.login_forgot_password).visibility)
        val signIn = findAll(sheet, Button::class.java).first { it.id == R.id.login_button }
        assertEquals("Sign in", signIn.text.toString())

        type(main, R.id.login_email_address, "demo@example.com")
        type(main, R.id.login_password, "wrong")
        signIn.performClick()
        waitForToast("Wrong email or password")
        assertFalse(BFSettings.isLoggedIn)

        click(main, R.id.login_facebook_button)
        assertEquals("Facebook sign-in is not available here.", ShadowToast.getTextOfLatestToast())

        click(main, R.id.login_forgot_password)
        // The forgot-password panel appears after delayed posts, so 300 ms of looper time pass
        // before it is checked.
        settle(300)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.login_back_holder).visibility)
        type(main, R.id.login_email_address_forgot, "nobody@example.com")
        click(main, R.id.login_forgot_password_button)
        // An unknown address gets an error toast. A known one gets the reset toast and closes the
        // sheet.
        waitForToast("No account has that email.")
        type(main, R.id.login_email_address_forgot, "demo@example.com")
        click(main, R.id.login_forgot_password_button)
        waitForToast("Check your email for a reset link.")
        waitFor("the sheet to close") { loginSheet(main) == null }

        // The reset closed the sheet, so it is opened again from the wish list button, and this
        // time the right password signs in.
        click(main, R.id.login_button)
        waitFor("the sign-in sheet") { loginSheet(main)?.isResumed == true }
        click(main, R.id.login_sign_in)
        type(main, R.id.login_email_address, "demo@example.com")
        type(main, R.id.login_password, "secret")
        findAll(main.findViewById(R.id.login_holder), Button::class.java).first { it.id == R.id.login_button }.performClick()
        waitForToast("Welcome back!")
        assertTrue(BFSettings.isLoggedIn)
    }

    private fun settings() = launch(BFActivity::class.java, fragmentIntent(SettingsFragment::class.java)).get()

    private fun rows(a: Activity) = findAll(a.findViewById(R.id.activity_root), ListView::class.java).single()

    private fun clickRow(a: Activity, name: String) {
        val list = rows(a)
        // Rows are matched by the adapter's item, which is the row's label string. first() fails
        // the test when no row matches.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
        list.performItemClick(list.getChildAt(i), i, list.adapter.getItemId(i))
    }

    @Test
    fun settingsRowsOpenTheirPagesAndSignInTurnsIntoLogOut() {
        val screen = settings()
        val list = rows(screen)
        // The last row reads Sign in while signed out and is expected to read Log out after
        // signing in.
        assertEquals(listOf("Account settings", "About", "FAQ", "Contact us", "Privacy policy", "Terms of service", "Advertise with us", "Sign in"),
                (0 until list.adapter.count).map { list.adapter.getItem(it) })

        shadowOf(app).clearNextStartedActivities()
        clickRow(screen, "FAQ")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(WebViewFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("https://www.shop-deals.example/app/info/faq", it.getStringExtra("webview_url"))
        }
        clickRow(screen, "Contact us")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            assertEquals("info@shop-deals.example", it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        }

        clickRow(screen, "Account settings")
        waitFor("the sign-in sheet") { loginSheet(screen)?.isResumed == true }
        click(screen, R.id.login_sign_in)
        type(screen, R.id.login_email_address, "demo@example.com")
        type(screen, R.id.login_password, "secret")
        findAll(screen.findViewById(R.id.login_holder), Button::class.java).first { it.id == R.id.login_button }.performClick()
        waitFor("the account settings") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ChangeFragment::class.java, shadowOf(app).nextStartedActivity.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
        // Index 7 is the last of the eight rows. The same list object now shows Log out, so its
        // adapter items follow the sign-in state.
        assertEquals("Log out", list.adapter.getItem(7))

        clickRow(screen, "Log out")
        assertFalse(BFSettings.isLoggedIn)
        assertEquals("You are logged out.", ShadowToast.getTextOfLatestToast())
        assertEquals("Sign in", list.adapter.getItem(7))
    }

    @Test
    fun accountSettingsSaveTheAccountsEmailAndPassword() {
        val email = signIn()
        val change = launch(BFActivity::class.java, fragmentIntent(ChangeFragment::class.java)).get()
        // The email arrives through ChangeFragment's GET of the account, so the field is polled
        // until it holds the signed-in address.
        waitFor("the account's email") { change.findViewById<EditText>(R.id.change_email).text.toString() == email }
        type(change, R.id.change_password, "changed")
        click(change, R.id.change_save)
        waitForToast("Your account is saved.")
        // Signing in with the new password through the login path shows that the save reached the
        // server. call fails the test if that request errors.
        call { BFRequest(it, "login", mapOf("email" to email, "password" to "changed", "source" to "Android"), UserResponse::class) }

        // After logout the same save is refused, and the server's message appears as a toast.
        BFSettings.logout(app)
        click(change, R.id.change_save)
        waitForToast("Please sign in.")
    }

    @Test
    fun emailSubscriptionIsOfferedOnceAndConfirmsAGoodAddress() {
        BFSettings.hasOfferedEmailSubscribe = false
        launch(MainActivity::class.java)
        val offer = launchNext().get()
        assertEquals(EmailSubscribeFragment::class.java, offer.intent.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
        launch(MainActivity::class.java)
        assertNull("offered once", shadowOf(app).nextStartedActivity)

        click(offer, R.id.email_subscribe_button)
        // An empty address is rejected with an immediate toast. A malformed one is awaited, since
        // its answer may come later.
        assertEquals("Please enter your email address.", ShadowToast.getTextOfLatestToast())
        type(offer, R.id.email_subscribe_email_address, "fan.example.com")
        click(offer, R.id.email_subscribe_button)
        waitForToast("Please enter a valid email address.")
        type(offer, R.id.email_subscribe_email_address, "fan@example.com")
        click(offer, R.id.email_subscribe_button)
        waitFor("the confirmation") { shadowOf(app).peekNextStartedActivity() != null }
        val confirm = launchNext().get()
        assertEquals(EmailConfirmFragment::class.java, confirm.intent.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
        assertTrue("fan@example.com" in server!!.subscribers)

        // Both the confirm button and the offer's skip button must start MainActivity with exactly
        // FLAG_ACTIVITY_CLEAR_TOP as its flags.
        for (screen in listOf(confirm to R.id.email_confirm_button, offer to R.id.email_subscribe_skip_button)) {
            click(screen.first, screen.second)
            shadowOf(app).nextStartedActivity.let {
                assertEquals(MainActivity::class.java.name, it.component!!.className)
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, it.flags)
            }
        }
    }
}
