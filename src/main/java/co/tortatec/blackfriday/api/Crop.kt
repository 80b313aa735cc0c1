/*
 * Describes a rectangular region of a catalog page image and the products shown in it. rect parses
 * coordinates, distanceToCenter uses it for hit-testing from CatalogPage, and maxPriceProduct
 * ranks fullProducts, which stay null until CatalogPage.attachProducts fills them.
 */
package co.tortatec.blackfriday.api

import android.graphics.PointF
import android.graphics.RectF

import kotlin.math.sqrt

class Crop : BFObject() {
    var cropId: Int? = null
    var pageId: Int? = null
    var shape: String? = null
    var coordinates: String? = null
    var x: Int? = null
    var y: Int? = null
    var width: Int? = null
    var height: Int? = null
    var products: Array<Int>? = null
    var fullProducts: Array<Product>? = null

    val maxPriceProduct: Product?
        get() {
            val products = fullProducts
            if (products != null && products.isNotEmpty()) {
                var best = products[0]
                var bestPrice = best.priceOf()
                for (i in 1 until products.size) {
                    val prod = products[i]
                    val price = prod.priceOf()
                    // The strict comparison keeps the earliest product among equal prices.
                    if (bestPrice < price) {
                        best = prod
                        bestPrice = price
                    }
                }
                return best
            }
            return null
        }

    private fun Product.priceOf(): Double {
        // Sale prices of 9999.99 or more, or null, count as 0.0. Prices [20, 15000, 30] rank as
        // [20, 0, 30], so the third product wins.
        return if (salePrice != null && salePrice!! < 9999.99) {
            salePrice!!
        } else {
            0.0
        }
    }

    val rect: RectF
        get() {
            // Expects "left,top,right,bottom" as floats. Fewer than four values or a non-number
            // throws.
            val (left, top, right, bottom) = coordinates!!.split(",").map { it.toFloat() }
            return RectF(left, top, right, bottom)
        }

    fun distanceToCenter(p: PointF): Float {
        val rect = rect
        // Edges count as inside. For rect 0,0,10,10 and point (3,6), dx is -2 and dy is 1, giving
        // about 2.24.
        if (p.x < rect.left || p.x > rect.right || p.y < rect.top || p.y > rect.bottom) {
            return NOT_INSIDE
        }
        val x = p.x - rect.centerX()
        val y = p.y - rect.centerY()
        return sqrt(x * x + y * y)
    }

    companion object {
        val NOT_INSIDE = 100000f
    }
}
