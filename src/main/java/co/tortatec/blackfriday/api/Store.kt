/*
 * Holds store fields and derives from them a year, ratings that include the user's own vote, URL
 * presence flags, share text and analytics maps. sendCleverTapRating adds the rating to the
 * getCleverTap map before sending. Short is a smaller record of id, name and count.
 */
package co.tortatec.blackfriday.api

import android.content.Context
import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.util.BFSettings

/**
 * Store objects provide details about a store.
 * None of the values are guaranteed.
 */
class Store : BFObject(), Shareable {
    override var name: String? = null
    var storeId: Int? = null
    var domainName: String? = null
    var bfUrl: String? = null
    var adsUrl: String? = null
    var dpCouponUrl: String? = null
    var storeFinderUrl: String? = null
    var image: Image? = null
    /**
     * Defaults to BFSettings.currentYear as read when the object is built.
     */
    var publishedYear: Int = BFSettings.currentYear

    var storeCategoryId: Int? = null

    var numDoorbusters: Int? = null
    var numOnline: Int? = null
    var numProducts: Int? = null

    var rating: Float = 0f
    var ratingCount: Int = 0
    var ratingSum: Int = 0
    var userRating: Int = 0

    var clickUrl: String? = null
    var impressionUrl: String? = null
    var externalUrl: String? = null

    var storeHour: String? = null

    var primaryCatalog: Catalog? = null
    var catalogUrls: Array<Catalog>? = null

    var cybermonday: BFObject? = null

    var description: String? = null

    val currentYear: Int
        get() {
            // Falls back to publishedYear when there is no primary catalog or its year is null.
            return primaryCatalog?.year ?: publishedYear
        }

    /**
     * With a user vote, it is added to the totals as one more rating: sum 40 over 10 ratings plus
     * a vote of 5 gives 45/11, about 4.09.
     */
    val ratingWithUser: Float
        get() = if (userRating == 0) rating else (ratingSum + userRating).toFloat() / (ratingCount + 1)

    /**
     * Only a positive user vote adds one to the count.
     */
    val ratingCountWithUser: Int
        get() = ratingCount + if (userRating > 0) 1 else 0

    /**
     * An empty string counts as absent, but a string holding only spaces counts as present.
     */
    val hasCouponUrl: Boolean
        get() = dpCouponUrl != null && dpCouponUrl!!.isNotEmpty()

    val hasFinderUrl: Boolean
        get() = storeFinderUrl != null && storeFinderUrl!!.isNotEmpty()

    /**
     * Cybermonday is "yes" whenever that object is present, whatever it contains.
     */
    override fun getCleverTap(): HashMap<String, Any?> {
        return hashMapOf(
            "Store Name" to name,
            "Is Cybermonday" to if (cybermonday != null) "yes" else "no",
            "Published Year" to publishedYear,
            "Rating" to userRating
        )
    }

    fun sendCleverTapRating(rating: Int) {
        val event = getCleverTap()
        event.putAll(mapOf(
                "Value" to rating
        ))
        sendCleverTap("Store rated", event)
    }

    override fun shareText(ctx: Context): String {
        return ctx.getString(R.string.share_store_text, name) + " " + bfUrl
    }

    /**
     * Only id, name and count, as used in SearchResults.topStores.
     */
    class Short {
        var storeId: Int? = null
        var name: String? = null
        var count: Int? = null
    }
}
