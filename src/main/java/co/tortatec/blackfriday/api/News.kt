/*
 * Models a news item with share and analytics hooks. share builds an inner Share bound to this
 * item, so its text reads bfUrl at call time.
 */
package co.tortatec.blackfriday.api

import android.content.Context

import co.tortatec.blackfriday.R

class News : BFObject() {
    var newsId: Int? = null
    var title: String? = null
    var createdTime: Long? = null
    var tldr: String? = null
    var impressionUrl: String? = null
    var bfUrl: String? = null
    var appUrl: String? = null
    var image: Image? = null
    var isFeatured: Int? = null

    val share: Shareable
        get() = Share(title)

    inner class Share(override var name: String?) : Shareable {
        override fun shareText(ctx: Context): String {
            return ctx.getString(R.string.share_news_text, bfUrl)
        }
    }

    override fun getCleverTap(): HashMap<String, Any?> =
        hashMapOf(
                "News Title" to title,
                "Is Featured" to if ((isFeatured ?: 0) > 0) "yes" else "no"
        )
}
