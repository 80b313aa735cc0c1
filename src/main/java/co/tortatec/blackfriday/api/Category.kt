/*
 * Models a product category and turns its slug into drawable resource names for its icons.
 * resSafeSlug supplies the base name. The two id getters look it up with and without a "_hover"
 * suffix, and iconDrawable loads the plain one through BaseApplication's resources. Short is a
 * smaller record holding an id, a name and a count.
 */
package co.tortatec.blackfriday.api

import android.graphics.drawable.Drawable
import android.util.Log

import com.solvalor.kotlin.android.app.BaseApplication

class Category : BFObject() {
    var categoryId: Int? = null
    var name: String? = null
    var isEnabled: Int? = null
    var isFeatured: Int? = null
    var slug: String? = null

    private val iconResId: Int
        get() {
            val slug = resSafeSlug
            Log.i("Category", "slug=$slug")
            val ctx = BaseApplication.instance
            // getIdentifier yields 0 when no drawable matches. Resources.getDrawable throws for id
            // 0, so iconDrawable fails for unknown slugs.
            return ctx.resources?.getIdentifier(slug, "drawable", ctx.packageName) ?: 0
        }

    private val iconHoverResId: Int
        get() {
            val slug = resSafeSlug
            val ctx = BaseApplication.instance
            return ctx.resources?.getIdentifier("${slug}_hover", "drawable", ctx.packageName) ?: 0
        }

    val iconDrawable: Drawable
        get() = getDrawable(iconResId)

    private fun getDrawable(resID: Int): Drawable {
        val ctx = BaseApplication.instance
        return ctx.resources.getDrawable(resID)
    }

    val resSafeSlug: String
        get() {
            // For example, "home-decor.x y" becomes "home_decor_x_y". A null slug gives "".
            return slug?.replace('-', '_')?.replace('.', '_')?.replace(' ', '_') ?: ""
        }

    companion object {
        val RESOURCE_UNSAFE = Regex.fromLiteral("[^a-z0-9_]+")
    }

    class Short {
        var categoryId: Int? = null
        var name: String? = null
        var count: Int? = null
    }
}
