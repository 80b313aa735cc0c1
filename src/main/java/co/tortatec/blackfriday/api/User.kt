/*
 * Account data parsed from the API. sendCleverTapUser pushes its id and email as the CleverTap
 * profile and does nothing when there is no default CleverTap instance.
 */
package co.tortatec.blackfriday.api

import com.clevertap.android.sdk.CleverTapAPI
import com.solvalor.kotlin.android.app.BaseApplication

class User : BFObject() {
    var userId: Int? = null
    var email: String? = null

    /**
     * Tells CleverTap who is signed in.
     */
    fun sendCleverTapUser() {
        CleverTapAPI.getDefaultInstance(BaseApplication.instance)?.pushProfile(hashMapOf(
                "Identity" to userId,
                "Email" to email
        ))
    }
}
