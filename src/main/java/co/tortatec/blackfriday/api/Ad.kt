package co.tortatec.blackfriday.api

/**
 * A sponsored ad shown on a store's screen; a tap opens its external URL.
 */
class Ad : BFObject() {
    var adId: Int? = null
    var title: String? = null
    var image: Image? = null
    var externalUrl: String? = null

    fun sendCleverTap(eventName: String, store: Store?) {
        val props = store?.getCleverTap() ?: hashMapOf()
        props["Ad Title"] = title
        sendCleverTap(eventName, props)
    }
}

class AdArrayResponse : BFArrayResponse<Ad>()
