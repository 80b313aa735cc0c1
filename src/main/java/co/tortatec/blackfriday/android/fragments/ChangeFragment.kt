/*
 * Shows the signed-in account's email in an editable field and posts the edited email and password
 * back. onCreateView inflates the layout and wires the save button. onActivityCreated then fetches
 * the account with a GET of the account path and fills the email field when the answer arrives.
 * save() reads both fields and sends them as a form POST to the same path, showing a toast on
 * success.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.UserResponse

import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.getText
import com.solvalor.kotlin.android.extensions.setOnClickListener

/**
 * The signed-in account's settings: its email and a new password. Errors reach BFFragment's
 * error listener, which shows the server's message.
 */
class ChangeFragment : BFFragment() {
    /**
     * Holds the inflated layout. The account callback and save() read it, and both run only after
     * onCreateView has set it.
     */
    var layout: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.fragment_change, container, false)
        layout?.setOnClickListener(R.id.change_save) { save() }
        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.title = getString(R.string.setting_account_settings)
        // The answer arrives later on the callback, and a missing result passes null to bindText.
        BFRequest(this, "account", UserResponse::class).send {
            layout?.bindText(R.id.change_email, it.result?.email)
        }
    }

    fun save() {
        val params = mapOf(
                "email" to layout?.getText(R.id.change_email).toString(),
                "password" to layout?.getText(R.id.change_password).toString()
        )
        BFRequest(this, "account", params, UserResponse::class).send({
            toast(R.string.account_saved)
        })
    }
}
