/*
 * Maps a deep-link URI path to one of the app's screens and starts it. The routes map pairs path
 * patterns with handlers, and run tries them in insertion order, calling the first whose pattern
 * matches the whole path. Each handler builds an intent through prepareIntent, which picks the
 * target activity and flags based on whether MainActivity is destroyed. The handler then adds the
 * id or slugs as extras, each under two keys.
 */
package co.tortatec.blackfriday.android.util

import android.content.Intent
import android.net.Uri
import android.util.Log

import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.activity.SplashActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.fragments.NewsItemFragment
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.android.fragments.StoreFragment

import com.solvalor.kotlin.android.extensions.helper

import kotlin.reflect.KClass

class Router(private val activity: BFActivity, private val uri: Uri?) {

    val routes = mutableMapOf<Regex, (Uri, List<String>) -> Unit>()

    /**
     * Read on each use, so the choice follows MainActivity's current state: MainActivity with the
     * splash flags when it is destroyed, otherwise BFActivity with no flags.
     */
    private val activityClass: Class<out BFActivity>
        get() = if (MainActivity.isDestroyed) MainActivity::class.java else BFActivity::class.java

    private val intentFlags: Int
        get() = if (MainActivity.isDestroyed) SplashActivity.INTENT_FLAGS else 0

    init {
        routes[Regex("""/news/(\d+)""")] = { u, args -> handleNews(args[1]) }
        // A path with a numeric first segment matches both /ad patterns; the earlier one wins, and
        // both open the product from the third group.
        routes[Regex("""/ad/(\d+)/([\w\-]+)/(\d+)$""")] = { u, args -> handleProduct(args[3]) }
        routes[Regex("""/ad/([\w\-]+)/([\w\-]+)/(\d+)$""")] = { u, args -> handleProduct(args[3]) }
        routes[Regex("""/adscan/([\w\-]+)/page/(\d+)$""")] = { u, args -> handleCatalogPage(args[1], null, args[2]) }
        routes[Regex("""/adscan/([\w\-]+)/([\w\-]+)$""")] = { u, args -> handleCatalogPage(args[1], args[2], "1") }
        routes[Regex("""/adscan/([\w\-]+)/([\w\-]+)/page/(\d+)$""")] = { u, args -> handleCatalogPage(args[1], args[2], args[3]) }
        routes[Regex("""/adscan/([\w\-]+)$""")] = { u, args -> handleCatalogPage(args[1], null, "1") }
    }

    fun run(): Boolean {
        val path = uri?.path
        val u = uri
        if (path != null && u != null) {
            for ((regex, fn) in routes) {
                val result = regex.matchEntire(path)
                if (result != null) {
                    // The list starts with the whole match, so handlers read captures from index
                    // 1; a group that did not take part becomes an empty string.
                    val groups = result.groups.map { it?.value ?: "" }
                    Log.i("Router", "groups=$groups")
                    // A handler that throws, for example on a page number too large for an Int,
                    // makes run return false instead of crashing.
                    try {
                        fn(u, groups)
                        return true
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        return false
                    }
                }
            }
        }
        return false
    }

    fun handleNews(newsId: String) {
        val newsIntent = prepareIntent(NewsItemFragment::class)
        newsIntent.putExtra("openNewsId", newsId)
        newsIntent.putExtra("news_id", newsId)
        activity.startActivity(newsIntent)
    }

    fun handleProduct(productId: String) {
        val productIntent = prepareIntent(ProductFragment::class)
        productIntent.putExtra("openProductId", productId)
        productIntent.putExtra("product_id", productId)
        activity.startActivity(productIntent)
    }

    fun handleCatalogPage(storeSlug: String, catalogSlug: String?, pageNumber: String) {
        val storeIntent = prepareIntent(StoreFragment::class)
        storeIntent.putExtra("openStoreSlug", storeSlug)
        storeIntent.putExtra("store_slug", storeSlug)
        if (catalogSlug?.length ?: 0 > 0) {
            storeIntent.putExtra("openCatalogSlug", catalogSlug)
            storeIntent.putExtra("catalog_slug", catalogSlug)
        }
        // For /adscan/shop/page/3 the extras hold "2", and a route without a page passes "1",
        // which gives "0".
        if (pageNumber.length > 0) {
            // page numbers in the URL start at 1
            val pageNum = "${pageNumber.toInt()-1}"
            storeIntent.putExtra("openCatalogPageNumber", pageNum)
            storeIntent.putExtra("catalog_page_number", pageNum)
        }
        activity.startActivity(storeIntent)
    }

    fun prepareIntent(fragClass: KClass<out BFFragment>) : Intent {
        return activity.helper.newIntent(activityClass, fragClass.java, BFActivity.INTENT_FRAGMENT_CLASS, null, null, intentFlags)
    }

}
