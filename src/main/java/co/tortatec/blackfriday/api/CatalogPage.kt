/*
 * Models one catalog page, with its image, its clickable crop regions and the products they
 * reference, and maps touch points to products. findClosestProduct chains findClosestCrop, which
 * picks the crop whose center is nearest the point among those that contain it, and
 * getFirstProduct, which resolves the crop's first product id through the page's products map.
 * attachProducts uses the same map to fill a crop's fullProducts, which Crop.maxPriceProduct later
 * reads.
 */
package co.tortatec.blackfriday.api

import android.graphics.PointF
import android.graphics.RectF
import android.util.Log

import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.fragments.CatalogPageFragment
import co.tortatec.blackfriday.android.util.CatalogCache

import com.solvalor.kotlin.android.extensions.helper

class CatalogPage : BFObject() {
    var pageId: Int? = null
    var catalogId: Int? = null
    var page: Int? = null
    var impressionUrl: String? = null
    var image: Image? = null
    var crops: Map<Int, Crop>? = null
    var products: Map<Int, Product>? = null

    /**
     * Collects store, catalog title, page number and a full-screen flag, then passes them to the
     * map-taking sendCleverTap overload. Full screen means the fragment's class is exactly
     * CatalogPageFragment, so a subclass reports "no".
     */
    fun sendCleverTap(eventName: String, frag: BFFragment) {
        val catalog = CatalogCache.find(catalogId)?.catalog
        val store = frag.helper.getIntentKey("store", Store::class)
        val isFullScreen = frag.javaClass == CatalogPageFragment::class.java
        sendCleverTap(eventName, hashMapOf(
                "Store Name" to store?.name,
                "AdScan Title" to catalog?.title,
                "Page Number" to page,
                "Full Screen" to if (isFullScreen) "yes" else "no"
        ))
    }

    val cropRectangles: Collection<RectF>?
        get() = crops?.values?.map { it.rect }

    /**
     * Returns null when the crop, its id array or the matching entry in products is missing.
     */
    fun getFirstProduct(crop: Crop?): Product? = crop?.products?.firstOrNull()?.let { products?.get(it) }
    fun findClosestProduct(p: PointF): Product? = getFirstProduct(findClosestCrop(p))
    fun findClosestCrop(p: PointF): Crop? {
        val possible = crops ?: return null

        val distances = possible.map { it.key to it.value.distanceToCenter(p) }
        Log.i("CatalogPage", "page.distances from $p=$distances")

        val closest = distances.minByOrNull { it.second }
        val dist: Float = closest?.second ?: Crop.NOT_INSIDE
        // Points outside every crop get the NOT_INSIDE distance of 100000, which is above 99999,
        // so null is returned. An empty crops map falls through here too.
        if (dist > Crop.NOT_INSIDE - 1) {
            Log.i("CatalogPage", "point is not inside any")
            return null
        }
        return closest?.first?.let { crops?.get(it) }
    }

    fun attachProducts(crop: Crop?) {
        val prods = products
        if (prods != null && crop != null && crop.products != null) {
            // placeholders stay in place when any referenced product is missing
            crop.fullProducts = Array(crop.products!!.size) { Product() }
            // The return inside the map lambda leaves attachProducts itself, so the copy runs only
            // when every id resolves.
            crop.products!!.map { prods[it] ?: return }.toTypedArray().copyInto(crop.fullProducts!!)
        }
    }
}
