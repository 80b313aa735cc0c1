/*
 * Collects an email address, posts it to "email/subscribe" and, on success, moves on to
 * EmailConfirmFragment; the skip button returns to MainActivity instead. The view inflated in
 * onCreateView is kept in layout and used both by the email getter and by the button wiring in
 * onActivityCreated. The casts to Button throw if layout is still null or a button is missing.
 */
package co.tortatec.blackfriday.android.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.BFResponse

import com.solvalor.kotlin.android.extensions.getText
import com.solvalor.kotlin.android.extensions.setOnClickListener

class EmailSubscribeFragment : BFFragment() {

    var layout: View? = null

    /**
     * Re-read from the text field on each access; gives an empty string when the layout or its
     * text is missing.
     */
    val email: String
        get() {
            val text = this.layout?.getText(R.id.email_subscribe_email_address)
            return text?.toString() ?: ""
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.layout = inflater.inflate(R.layout.fragment_email_subscription, container, false)
        return this.layout!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.cleverTap?.pushEvent("Email Subscription viewed")

        val subscribeButton = this.layout?.findViewById<Button>(R.id.email_subscribe_button) as Button
        val skipButton = this.layout?.findViewById<Button>(R.id.email_subscribe_skip_button) as Button

        subscribeButton.setOnClickListener(childId = R.id.email_subscribe_button) {
            this.subscribeEmail()
        }
        skipButton.setOnClickListener(childId = R.id.email_subscribe_skip_button) {
            this.goToHomePage()
        }
    }

    fun subscribeEmail() {
        Log.i("EmailSubscribe", "SUBSCRIBE TO MAILCHIMP")
        // Only an empty string is caught here; any other text, spaces included, goes to the server
        // as typed.
        if (this.email.isEmpty()) {
            this.toast(R.string.email_subscribe_empty_email)
            return
        }
        val params = mapOf("email" to this.email, "source" to "Android")

        // The response body is ignored; reaching this callback is what triggers the move to the
        // confirmation page.
        val success = { resp: BFResponse -> this.goToEmailConfirmPage() }

        BFRequest(this, "email/subscribe", params, BFResponse::class).send(success)
    }

    fun goToEmailConfirmPage() {
        this.startFragment(EmailConfirmFragment::class)
    }

    /**
     * Same navigation as the confirmation page: an existing MainActivity in the task comes to the
     * front with the activities above it closed.
     */
    fun goToHomePage() {
        val intent = Intent(this.activity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
