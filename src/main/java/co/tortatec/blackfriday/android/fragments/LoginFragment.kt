/*
 * Presents a join/sign-in screen that posts either email and password or a Facebook access token
 * to the "register" or "login" request, plus a password-reset form. onCreateView inflates the
 * layout and wires the submit button; onActivityCreated then either closes at once for a logged-in
 * user or clears prior login state, wires the other buttons and tabs, and hooks up the Facebook
 * button. Whether the forgot-password link is visible doubles as the join/sign-in mode that
 * sendLogin reads. Callbacks held in the companion are shared by every instance and are run and
 * dropped after a successful login.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.BFResponse
import co.tortatec.blackfriday.api.UserResponse
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.solvalor.kotlin.android.extensions.animateFade
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.getText
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.isVisible
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.extensions.setOnClickListener
import com.solvalor.kotlin.android.extensions.setSelected
import com.solvalor.kotlin.android.extensions.show

class LoginFragment : BFFragment() {
    companion object {
        /**
         * The Facebook button asks for these, and the success handler asks again for the same list
         * when email was not granted.
         */
        protected val PERMISSIONS = arrayListOf("public_profile", "email")

        /**
         * Keyed by owner so one owner can drop all of its callbacks at once; shared by all
         * LoginFragment instances.
         */
        protected val callbacks: MutableMap<Any?, MutableList<(LoginFragment) -> Unit>> = HashMap()
        fun registerCallback(owner: Any?, callback: (LoginFragment) -> Unit) {
            // Registering again under the same owner appends, so the same callback added twice
            // runs twice.
            var list = callbacks[owner]

            if (list == null) {
                list = ArrayList()
                callbacks[owner] = list
            }

            list.add(callback)
        }

        /**
         * Drops every callback of that owner; an unknown owner changes nothing.
         */
        fun unregisterCallback(owner: Any?) {
            callbacks.remove(owner)
        }
    }

    var layout: View? = null
    var loginButton: LoginButton? = null

    /**
     * Each getter falls back to "" when the layout is not inflated or the field gives no text, so
     * request maps always get a String.
     */
    fun getResetEmail() = layout?.getText(R.id.login_email_address_forgot)?.toString() ?: ""
    fun getEmail() = layout?.getText(R.id.login_email_address)?.toString() ?: ""
    fun getPassword() = layout?.getText(R.id.login_password)?.toString() ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        layout = inflater.inflate(R.layout.fragment_login, container, false)
        layout?.setOnClickListener(R.id.login_button, { sendLogin() })
        loginButton = layout?.findViewById(R.id.login_facebook_button)

        // Safe to assert because inflate has just assigned it.
        return layout!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Already logged in: remove this fragment straight away and skip all further setup.
        if (BFSettings.isLoggedIn) {
            done()
            return
        }

        // reset any previous login state
        BFSettings.logout(activity!!, false)
        // The view event is only sent for users who actually get the form.
        cleverTap?.pushEvent("Join / Sign In viewed")

        // Tapping the background dismisses the screen without logging in.
        layout?.setOnClickListener(R.id.login_background, { done() })
        layout?.setOnClickListener(R.id.login_forgot_password, { showForgotPassword() })
        layout?.setOnClickListener(R.id.login_back, { showJoinSignIn() })
        layout?.setOnClickListener(R.id.login_forgot_password_button, { resetPassword() })

        setupTabs()

        loginButton?.setReadPermissions(PERMISSIONS)
        loginButton?.registerCallback(getCallbackManager(), object: FacebookCallback<LoginResult> {
            override fun onCancel() {
                log.i("canceled login with facebook")
            }

            override fun onError(error: FacebookException?) {
                val msg = error?.message ?: getString(R.string.login_facebook_error)
                toast(msg)
            }

            override fun onSuccess(result: LoginResult?) {
                // A result without an access token is ignored.
                if (result?.accessToken != null) {
                    val declinedPerms = result.recentlyDeniedPermissions
                    val acceptedPerms = result.recentlyGrantedPermissions

                    // Proceeds only if email was not just declined and, when a granted set is
                    // reported, it contains email; a null set passes. E.g. declined = {email}
                    // takes the else branch and prompts again for both permissions.
                    if ((declinedPerms == null || !declinedPerms.contains("email")) && (acceptedPerms == null || acceptedPerms.contains("email"))) {
                        // A stored non-empty token makes sendLogin take the Facebook branch; a
                        // missing token string is stored as "".
                        BFSettings.fbAccessToken = result.accessToken?.token ?: ""
                        sendLogin()
                    } else {
                        LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS)
                    }
                }
            }
        })
    }

    override fun onBackPressed(): Boolean {
        done()
        return false
    }

    /**
     * Only the success path is handled here: it toasts a check-your-email message and closes the
     * screen.
     */
    fun resetPassword() {
        val request = BFRequest(this, "sendResetPassword", mapOf(
                "email" to getResetEmail()
        ), BFResponse::class)

        request.send({ resp ->
            toast(R.string.login_forgot_password_check_email)
            done()
        })
    }

    fun showForgotPassword() {
        // Cross-fades from the login form to the forgot-password form; showJoinSignIn fades back.
        layout?.animateFade(R.id.login_holder, R.id.login_back_holder)
    }

    fun showJoinSignIn() {
        layout?.animateFade(R.id.login_back_holder, R.id.login_holder)
    }

    fun sendLogin() {
        // The forgot-password link is shown only in sign-in mode (see showJoin/showSignIn), so its
        // visibility tells sign-in from join.
        val isLogin = layout?.findViewById<View>(R.id.login_forgot_password)?.isVisible!!
        val isFBLogin = BFSettings.fbAccessToken?.isNotEmpty() == true
        // Facebook always uses "login", even from the Join tab; only a join without a token uses
        // "register".
        val url = if (!isLogin && !isFBLogin) {
            "register"
        } else {
            "login"
        }

        // The message follows the tab, not the request, so a Facebook login from the Join tab
        // shows the register message.
        val messageId = if (isLogin) {
            R.string.login_login_success
        } else {
            R.string.login_register_success
        }

        // The Facebook branch sends only the token and source, no email or password.
        val params = if (isFBLogin) {
            mapOf(
                    "facebookToken" to BFSettings.fbAccessToken,
                    "source" to "Android"
            )
        } else {
            mapOf(
                    "email" to getEmail(),
                    "password" to getPassword(),
                    "source" to "Android"
            )
        }

        val request = BFRequest(this, url, params, UserResponse::class)
        // On success: send the user to analytics, toast, remove the fragment, then run queued
        // callbacks with this fragment.
        request.send({ resp ->
            resp.result?.sendCleverTapUser()
            toast(messageId)
            done()
            loginSuccess()
        })
    }

    fun done() {
        // Removes the fragment tagged "login_fragment", sliding it out downward.
        helper.removeFragmentIfExists("login_fragment", R.anim.abc_slide_out_bottom)
    }

    fun loginSuccess() {
        // Copy then clear before invoking, so a callback that registers again is kept for the next
        // login instead of running now or changing the map mid-loop.
        val current = HashMap(callbacks)
        callbacks.clear()

        for ((_, listeners) in current) {
            for (callback in listeners) {
                callback.invoke(this)
            }
        }
    }

    fun showJoin() {
        layout?.hide(R.id.login_forgot_password)
        layout?.bindText(R.id.login_button, R.string.join)
    }

    fun showSignIn() {
        layout?.show(R.id.login_forgot_password)
        layout?.bindText(R.id.login_button, R.string.sign_in)
    }

    /**
     * Expects the tab container, not its text view; any other id is ignored.
     */
    fun onTabClick(view: View) {
        when (view.id) {
            R.id.login_join -> showJoin()
            R.id.login_sign_in -> showSignIn()
        }
    }

    fun setupTabs() {
        // The screen starts on the Join tab with its text selected.
        layout?.setSelected(R.id.login_join_text, true)
        showJoin()

        val ids = arrayOf(
                Pair(R.id.login_join, R.id.login_join_text),
                Pair(R.id.login_sign_in, R.id.login_sign_in_text)
        )

        val pairs = ids.map {
            val outer = layout?.findViewById<View>(it.first)
            val inner = layout?.findViewById<View>(it.second)

            // Container and text point at each other through tag, so a click on either one can
            // find the other.
            outer?.tag = inner
            inner?.tag = outer

            Pair(outer, inner)
        }

        // Clears every tab text, then selects the clicked tab's text: a container click selects
        // the text found through its tag, a text click selects itself; onTabClick always gets the
        // container.
        val listener = View.OnClickListener { view ->
            for ((_, inner) in pairs) {
                inner?.isSelected = false
            }

            // the tab text gets selected, the tab container handles the click
            val selected = if (view !is TextView && view.tag != null) view.tag as View else view

            var tab = view
            if (view is TextView && view.tag != null) {
                tab = view.tag as View
            }

            selected.isSelected = true
            onTabClick(tab)
        }

        for ((outer, inner) in pairs) {
            outer?.setOnClickListener(listener)
            inner?.setOnClickListener(listener)
        }
    }
}
