/*
 * Shows the email confirmation screen, records a view event and sends the user back to
 * MainActivity when its button is pressed. The view inflated in onCreateView is kept in layout and
 * read again in onActivityCreated, so that call order is needed.
 */
package co.tortatec.blackfriday.android.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.app.BFFragment

import com.solvalor.kotlin.android.extensions.setOnClickListener

class EmailConfirmFragment : BFFragment() {

    var layout: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.layout = inflater.inflate(R.layout.fragment_email_confirmation, container, false)
        return this.layout!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.cleverTap?.pushEvent("Email Confirmation viewed")

        (this.layout?.findViewById<Button>(R.id.email_confirm_button) as Button).setOnClickListener(childId = R.id.email_confirm_button) {
            this.goToHomePage()
        }
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities above
     * it are closed rather than another copy stacking on top.
     */
    fun goToHomePage() {
        val intent = Intent(this.activity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
