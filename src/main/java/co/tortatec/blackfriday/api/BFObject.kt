package co.tortatec.blackfriday.api

import com.clevertap.android.sdk.CleverTapAPI
import com.solvalor.kotlin.android.app.BaseApplication

/**
 * Base of the API's objects. Each one can report a CleverTap event carrying the properties that
 * getCleverTap() lists for it.
 */
open class BFObject {
    open fun getCleverTap(): HashMap<String, Any?> = hashMapOf()

    fun sendCleverTap(eventName: String) = sendCleverTap(eventName, getCleverTap())

    fun sendCleverTap(eventName: String, props: Map<String, Any?>) {
        CleverTapAPI.getDefaultInstance(BaseApplication.instance)?.pushEvent(eventName, props)
    }
}
