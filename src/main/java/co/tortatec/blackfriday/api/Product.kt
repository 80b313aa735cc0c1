/*
 * Holds a product's fields and derives a display price, share text and analytics event maps from
 * them. formattedSalePrice feeds both shareText and getCleverTap, and sendCleverTapRating adds the
 * rating to the getCleverTap map before sending it through the inherited sendCleverTap.
 */
package co.tortatec.blackfriday.api

import android.content.Context
import co.tortatec.blackfriday.R
import java.text.DecimalFormat

class Product: BFObject(), Shareable {
    override var name: String? = null
    var productId: Int? = null
    var bfUrl: String? = null
    var clickUrl: String? = null
    var impressionUrl: String? = null
    var externalUrl: String? = null
    var isDoorbuster: Int? = null
    var isOnline: Int? = null
    var rating: Float = 0f
    var ratingSum: Int = 0
    var ratingCount: Int = 0
    var year: Int? = null
    var storeId: Int? = null
    var categoryId: Int = 0
    var salePrice: Double? = null
    var numSaved: Int? = null
    /**
     * A value above 0 is reported as being in the wish list; 0 or below is reported as not.
     */
    var shoppingListId: Int = 0
    var pageId: Int? = null
    var image: Image? = null
    var crops: Array<Int?>? = null

    /**
     * This value, not the averaged rating field, is what getCleverTap sends as "Rating".
     */
    var userRating: Int = 0

    var store: Store? = null
    var category: Category? = null

    val formattedSalePrice: String
        get() {
            // With no sale price the result is an empty string, not "$0.00".
            salePrice ?: return ""
            val s = MONEY_FORMAT.format(salePrice!!)
            // A price that formats exactly to "$9999.99" is shown as empty; any other price passes
            // through, so 1234.5 gives "$1234.50".
            return if ("\$9999.99" == s) "" else s
        }

    override fun shareText(ctx: Context): String {
        // The resource gets price, name and store name in that order, and the URL is added after a
        // space outside the resource.
        return ctx.getString(R.string.share_product_text, formattedSalePrice, name, store?.name) + " " + bfUrl
    }

    override fun getCleverTap(): HashMap<String, Any?> {
        // A null flag counts as 0, so only a positive value reports "yes".
        val doorbuster = isDoorbuster
        return hashMapOf(
            "Product Name" to name,
            "Store Name" to store?.name,
            "Sale Price" to formattedSalePrice,
            "Is Doorbuster" to if ((doorbuster ?: 0) > 0) "yes" else "no",
            "In Wish List" to if (shoppingListId <= 0) "no" else "yes",
            "Category Name" to category?.name,
            "Year" to year,
            "Rating" to userRating
        )
    }

    fun sendCleverTapRating(rating: Int) {
        val event = getCleverTap()
        // The rating goes under "Value", while "Rating" keeps userRating.
        event.putAll(mapOf(
                "Value" to rating
        ))
        sendCleverTap("Product rated", event)
    }

    companion object {
        /**
         * The $ is a literal prefix; the pattern gives at least one integer digit, exactly two
         * decimals and no grouping, so 5.5 becomes "$5.50".
         */
        val MONEY_FORMAT = DecimalFormat("$0.00")
    }
}
