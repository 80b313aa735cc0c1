/*
 * Shows one product, or a group of products from a crop, as a header above a grid of related
 * products, with an ad, a rating bar, store links and wishlist controls. onCreateView builds the
 * grid, header and loading footer. onActivityCreated then picks what to show from intent keys: a
 * whole product, a product id fetched from the server, or a crop. Both binding paths work through
 * the shared product, mHeader, layout and inflater fields, so onCreateView must run first. Related
 * products are paged into the adapter as the grid scrolls. The image zoom helper downloads the
 * full image to a cache file, which onPause cancels and deletes.
 */
package co.tortatec.blackfriday.android.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RatingBar

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.extensions.bindImageWithSize
import co.tortatec.blackfriday.android.extensions.bindImageWithSizeGlide
import co.tortatec.blackfriday.android.extensions.newGoogleAdRequest
import co.tortatec.blackfriday.android.extensions.pauseAnimation
import co.tortatec.blackfriday.android.extensions.resumeAnimation
import co.tortatec.blackfriday.android.util.BFScrollThresholdDetector
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.android.util.ProductsGridAdapter
import co.tortatec.blackfriday.android.util.RatingListener
import co.tortatec.blackfriday.api.BFArrayResponse
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Crop
import co.tortatec.blackfriday.api.Image
import co.tortatec.blackfriday.api.Product
import co.tortatec.blackfriday.api.ProductArrayResponse
import co.tortatec.blackfriday.api.ProductResponse

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.gms.ads.AdView
import com.solvalor.kotlin.android.extensions.bindBackground
import com.solvalor.kotlin.android.extensions.bindButtonImage
import com.solvalor.kotlin.android.extensions.bindImage
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.bindTextColor
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.extensions.setOnClickListener
import com.solvalor.kotlin.android.extensions.show
import com.solvalor.kotlin.android.extensions.withSize
import com.solvalor.kotlin.android.volley.FileRequest

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

import java.io.File

/**
 * Also acts as the grid's item click listener, so tapping a related product opens another
 * ProductFragment for it.
 */
class ProductFragment : BFFragment(), AdapterView.OnItemClickListener {
    var layout: View? = null
    var inflater: LayoutInflater? = null
    var grid: GridViewWithHeaderAndFooter? = null
    var adapter: ProductsGridAdapter? = null
    var mHeader: View? = null
    var footerLoader: View? = null
    var product: Product? = null
    /**
     * Set only when a bound product or crop has an image; onPause uses it to stop the download.
     */
    var zoomableImage: ZoomableImage? = null

    /**
     * The four wishlist getters read one rule: any positive shoppingListId means saved. A null
     * product or an id of 0 means not saved. toggleSaveToWishlist draws the button from them.
     */
    val saveToWishlistImg: Int
        get() = if ((product?.shoppingListId ?: 0) > 0) R.drawable.check else R.drawable.plus

    val saveToWishlistText: Int
        get() = if ((product?.shoppingListId ?: 0) > 0) R.string.remove_from_wishlist else R.string.save_to_wishlist

    val saveToWishlistBg: Int
        get() = if ((product?.shoppingListId ?: 0) > 0) R.drawable.btn_red_unsolid_pressed else R.drawable.btn_red_unsolid_unpressed

    val saveToWishlistColor: Int
        get() = if ((product?.shoppingListId ?: 0) > 0) R.color.gray_light else R.color.rocket_reg


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        // The header is inflated against the grid but not attached, then added as a non-selectable
        // header view; the footer loader is added the same way.
        layout = inflater.inflate(R.layout.fragment_product_related, container, false)
        grid = layout?.findViewById(R.id.products_related)
        mHeader = inflater.inflate(R.layout.fragment_product, grid, false)
        // The ad request is sent here, before any product is known, so the ad loads even when
        // nothing gets bound.
        mHeader?.findViewById<AdView>(R.id._ad_view)?.loadAd(helper.newGoogleAdRequest())
        grid?.addHeaderView(mHeader, null, false)
        footerLoader = inflateListFooterLoader(inflater, grid)
        grid?.addFooterView(footerLoader, null, false)
        grid?.setOnItemClickListener(this)
        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A product passed whole is bound at once; the id and crop keys are only read when it is
        // absent.
        product = helper.getIntentKey("product", Product::class)
        if (product != null) {
            bindSingleProduct()
        } else {
            // A missing key gives 0, which skips the fetch and falls through to the crop check. A
            // non-numeric value makes parseInt throw NumberFormatException.
            var productId = helper.getIntentKey("product_id")
                    ?.let { Integer.parseInt(it) } ?: 0
            if (productId > 0) {
                BFRequest(this, "product/" + productId, ProductResponse::class).send({
                    product = it.result
                    bindSingleProduct()
                })
                // Returning here keeps the crop branch from running while the fetch is pending;
                // binding happens in the response callback.
                return
            }

            val crop = helper.getIntentKey("crop", Crop::class)
            if (crop != null) {
                // With 0 products only a log line is written and nothing is bound. With exactly 1
                // the crop is shown as a single product, and with 2 or more through the
                // multi-product layout.
                val cropProductCount = crop.fullProducts?.size ?: 0
                if (cropProductCount == 0) {
                    log.i("no products found on crop=" + crop)
                } else if (cropProductCount == 1) {
                    product = crop.fullProducts?.let { it[0] }
                    bindSingleProduct()
                } else {
                    bindMultiProducts(crop)
                }
            }
        }
    }

    fun setupAttention() {
        // A product without a year counts as current, so no notice is shown. Any other year, older
        // or newer, shows the notice with that year.
        val prodYear = product?.year ?: BFSettings.currentYear
        if (BFSettings.currentYear == prodYear) {
            layout?.hide(R.id.product_is_old)
        } else {
            layout?.bindText(R.id.product_is_old, getString(R.string.attention_this_product_is_from_year, prodYear))
            layout?.show(R.id.product_is_old)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the pending image download and deletes its cache file. zoomableImage stays null
        // when no image was bound, so this is skipped.
        zoomableImage?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_share, menu)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The item is passed under the "product" key, which onActivityCreated reads first, so the
        // new fragment binds it without a fetch.
        startFragment(ProductFragment::class, "product", adapter?.getItem(position))
    }

    /**
     * The constructor wires the header image tap to show the zoom holder and the holder tap to
     * hide it. load() starts the download and cancel() stops it. It needs layout and mHeader
     * already inflated, and image and its url non-null, since both use !!.
     */
    inner class ZoomableImage {
        val loader: ImageView
        val iv: SubsamplingScaleImageView
        private val fileLoader: FileRequest
        private val cacheFile: File

        constructor(uniqueId: Int?, image: Image?) {
            // The file name comes from uniqueId, the product id for a single product and the crop
            // id for a crop, so the same id always maps to the same cache file.
            cacheFile = File(activity?.externalCacheDir, "pf_$uniqueId.img")
            fileLoader = FileRequest(this@ProductFragment, image!!.url!!, cacheFile)
            loader = layout?.findViewById(R.id.product_image_zoom_loader) as ImageView
            iv = layout?.findViewById(R.id.product_image_zoom) as SubsamplingScaleImageView
            iv.maxScale = 10.0f
            layout?.setOnClickListener(R.id.product_image_zoom_holder) {
                layout?.hide(R.id.product_image_zoom_holder)
                log.i("product image zoom holder clicked")
                loader.invalidate()
            }
            mHeader?.setOnClickListener(R.id.product_image) {
                layout?.show(R.id.product_image_zoom_holder)
                log.i("product image clicked!!!")
                loader.invalidate()
                if (null != product) {
                    product?.sendCleverTap("Product Image Zoom viewed")
                }
            }
        }

        /**
         * Returns this so calls can be chained, as load() is right after construction.
         */
        fun cancel(): ZoomableImage {
            fileLoader.cancel()
            cacheFile.delete()
            return this
        }

        fun load(): ZoomableImage {
            // The spinner is shown and the zoom view hidden until the file arrives; the callback
            // swaps them back.
            loader.resumeAnimation()
            loader.show()
            log.i("loader=$loader, vis=${loader.visibility == View.VISIBLE}")
            loader.withSize { w, h ->
                log.i("loader w=$w, h=$h")
            }
            iv.hide()
            layout?.invalidate()
            fileLoader.send({
                iv.setImage(ImageSource.uri(it.absolutePath))
                loader.pauseAnimation()
                loader.hide()
                iv.show()
                layout?.invalidate()
            })
            return this
        }
    }

    /**
     * Needs product to be non-null, since the rating code uses product!!. Called after a direct
     * product, a fetched product or a one-product crop.
     */
    fun bindSingleProduct() {
        loadRelated(product)
        setupAttention()
        product?.sendCleverTap("Product viewed")

        shareable = product

        if (null != product?.image) {
            // The product id names the cache file, so reopening the same product reuses its file
            // name.
            zoomableImage = ZoomableImage(product?.productId, product?.image).load()
        }

        val productRating = mHeader?.findViewById<RatingBar?>(R.id.product_rating) as RatingBar
        // Scales the 0 to 5 average to the bar's range; for example, a rating of 3.5 on a bar with
        // max 10 gives progress 7.
        productRating.progress = (product!!.rating / 5f * productRating.max).toInt()

        mHeader?.apply {
            bindText(R.id.product_rating_label, getString(R.string.x_of_y_rating_n_votes, product?.rating, 5, product?.ratingCount))
        }

        // Rating changes are sent to "product/<id>/rate"; the lambda below runs when the user's
        // rating changes.
        productRating.onRatingBarChangeListener = RatingListener(this, "product " + product?.productId)
                .urlBuilder { product?.productId.let { "product/$it/rate" } }
                .onUserRatingChange {
                    // Sends half the bar value to CleverTap (8 becomes 4), stores the whole value
                    // as userRating and relabels the header with it.
                    val done = {
                        product?.sendCleverTapRating((it / 2).toInt())
                        product?.userRating = it.toInt()
                        layout?.bindText(R.id.product_rating_label, getString(R.string.your_rating_n, it.toInt()))
                    }
                    if (!BFSettings.isLoggedIn) {
                        // For a logged-out user the bar snaps back to the average first, and the
                        // user's rating is only applied after login succeeds.
                        productRating.progress = (product!!.rating / 5f * productRating.max).toInt()
                        showLogin {
                            done()
                        }
                    } else {
                        done()
                    }
                }

        mHeader?.apply {
            show(R.id.product_rating_holder)
            hide(R.id.product_multi_layout)
            // The store logo is loaded twice: with Glide for the store row and with the sized
            // binder for the coupon row.
            bindImageWithSizeGlide(R.id.product_store_image, product?.store?.image, this@ProductFragment.context!!)
            bindText(R.id.product_store_name, product?.store?.name)
            bindImageWithSize(R.id.product_store_coupon_image, product?.store?.image)
            bindText(R.id.product_store_coupon_name, "${product?.store?.name} Coupons")
            bindImage(R.id.product_image, product?.image?.url)
            bindText(R.id.product_name, product?.name)
            bindText(R.id.product_price, product?.formattedSalePrice)
        }

        if (!BFSettings.isLoggedIn) {
            // Logged out, the button is drawn as not saved. Logged in, the server is asked, and
            // any non-empty result marks the product saved by setting shoppingListId to its id
            // before redrawing.
            toggleSaveToWishlist()
        } else {
            val request = BFRequest(this, "products/areSaved?productIds=" + product?.productId, BFArrayResponse::class)
            request.send({
                if (null != it.results && it.results!!.isNotEmpty()) {
                    product?.shoppingListId = product?.productId!!
                    toggleSaveToWishlist()
                }
            })
        }

        mHeader?.apply {
            bindImage(R.id.product_category_image, product?.category?.iconDrawable)
            bindText(R.id.product_related_header_title, getString(R.string.more_from_x_category, product?.category?.name))
            show(R.id.product_catalog_layout)
            setOnClickListener(R.id.product_catalog_layout) {
                product?.sendCleverTap("View In AdScan clicked")
                startFragment(CatalogFragment::class, "product_id", product?.productId)
            }
            setOnClickListener(R.id.product_store_layout) {
                startFragment(StoreFragment::class, "store", product?.store)
            }
            setOnClickListener(R.id.product_store_coupon_layout) {
                product?.sendCleverTap("Store Coupons clicked")
                val uri = Uri.parse("${product?.store?.dpCouponUrl}?utm_source=product&utm_medium=android&utm_campaign=bf")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            setOnClickListener(R.id.product_shop_now) {
                // Does nothing when the product has no external url; otherwise it fires the click
                // url, logs the event and opens the page in WebViewFragment.
                if (!product?.externalUrl.isNullOrBlank()) {
                    trigger(product?.clickUrl)
                    product?.sendCleverTap("Product Shop Now clicked")
                    startFragment(WebViewFragment::class, "webview_url", product?.externalUrl)
                }
            }
            setOnClickListener(R.id.product_save_to_wishlist) {
                val done = {
                    if ((product?.shoppingListId ?: 0) == 0) {
                        product?.shoppingListId = product?.productId!!
                        saveToWishlist(product?.productId, {
                            toggleSaveToWishlist()
                        })
                    } else {
                        product?.shoppingListId = 0
                        unsaveFromWishlist(product?.productId, {
                            toggleSaveToWishlist()
                        })
                    }
                    product?.sendCleverTap("Wish List Button clicked")
                }
                if (!BFSettings.isLoggedIn) {
                    showLogin {
                        done()
                    }
                } else {
                    done()
                }
            }
        }
    }

    /**
     * Returns early for a missing crop, missing products or a missing multi layout. It also
     * returns when rows already exist, so a second call adds no duplicates.
     */
    fun bindMultiProducts(crop: Crop?) {
        if (null == crop) {
            return
        }

        if (null == crop.fullProducts) {
            return
        }
        val multiLayout = mHeader?.findViewById<ViewGroup>(R.id.product_multi_layout) ?: return
        if (multiLayout.childCount > 0) {
            // already bound
            return
        }

        // Picks the remove icon for a saved product and the add icon otherwise, from the same
        // positive shoppingListId rule as the getters.
        fun bindWishlistIcon(v: View, p: Product) {
            v.bindImage(R.id.product_multi_add_wishlist,
                    if (p.shoppingListId > 0) R.drawable.remove else R.drawable.add_wishlist)
        }

        // The first product supplies the header's image, store and category. first() throws on an
        // empty list, but onActivityCreated only calls this with two or more products.
        val firstProduct = crop.fullProducts?.first()

        if (null != firstProduct?.image) {
            // Uses the crop id for the cache file, so every product of the crop shares one zoom
            // image.
            zoomableImage = ZoomableImage(crop.cropId, firstProduct?.image).load()
        }

        // Every product in the crop is excluded from the related grid; a null id becomes 0.
        val fullRelProductIds = crop.fullProducts?.map { it.productId ?: 0 }
        loadRelated(firstProduct, fullRelProductIds)

        mHeader?.apply {
            hide(R.id.product_rating_holder)
            // The title joins the first product's category with the sale price of
            // crop.maxPriceProduct.
            bindText(R.id.product_name, getString(R.string.category_under_x_price, firstProduct?.category?.name, crop.maxPriceProduct?.formattedSalePrice))
            bindImage(R.id.product_image, firstProduct?.image?.url)

            bindImageWithSizeGlide(R.id.product_store_image, firstProduct?.store?.image, this@ProductFragment.context!!)
            bindText(R.id.product_store_name, firstProduct?.store?.name)
            bindImage(R.id.product_category_image, firstProduct?.category?.iconDrawable)

            bindText(R.id.product_related_header_title, getString(R.string.more_from_x_category, firstProduct?.category?.name))
            setOnClickListener(R.id.product_catalog_layout) {
                startFragment(CatalogFragment::class, "product_id", firstProduct?.productId)
            }
        }

        crop.fullProducts?.forEach {
            val view = inflater?.inflate(R.layout.listitem_multi_product, multiLayout, false)
            if (null == view) {
                // This return leaves bindMultiProducts itself, not just this row, so the multi
                // layout would stay hidden.
                return
            }
            multiLayout.addView(view)
            // Each row and its two buttons carry their product as a tag, and the click handlers
            // read the product back from the tapped view.
            view.tag = it

            view.bindText(R.id.product_multi_title, it.name)
            view.bindText(R.id.product_multi_price, it.formattedSalePrice)

            view.findViewById<View>(R.id.product_multi_shop_now)?.tag = it
            view.setOnClickListener(R.id.product_multi_shop_now) {
                val tagged = it.tag as Product
                if (!tagged.externalUrl.isNullOrBlank()) {
                    trigger(tagged.clickUrl)
                    tagged.sendCleverTap("Product Shop Now clicked")
                    startFragment(WebViewFragment::class, "webview_url", tagged.externalUrl)
                }
            }

            view.findViewById<View>(R.id.product_multi_add_wishlist)?.tag = it

            bindWishlistIcon(view, it)
            view.setOnClickListener(R.id.product_multi_add_wishlist) {
                // Inside done, it is the tapped button, so the product comes from its tag. A
                // shoppingListId of 0 saves the product, anything else removes it, and the icon is
                // redrawn at once without waiting for the server.
                val done = {
                    val tagged = it.tag as Product

                    val productId = tagged.productId ?: 0
                    if (tagged.shoppingListId == 0) {
                        tagged.shoppingListId = productId
                        saveToWishlist(productId)
                    } else {
                        tagged.shoppingListId = 0
                        unsaveFromWishlist(productId)
                    }
                    tagged.sendCleverTap("Wish List Button clicked")
                    bindWishlistIcon(it, tagged)
                }
                if (!BFSettings.isLoggedIn) {
                    showLogin {
                        done()
                    }
                } else {
                    done()
                }
            }
        }
        // Shown only after every row is added; the single-product section is hidden in its place.
        multiLayout.show()
        mHeader?.hide(R.id.product_single_layout)
    }

    fun loadRelated(product: Product?, productIds: List<Int>? = null) {
        // Builds the comma list of ids to exclude. For example, ids 12, 15 and 20 give "12,15,20",
        // and with no list only the product's own id is used.
        val relProductIds = productIds?.map { "" + it } ?: listOf("" + product?.productId)
        val notProductIds = relProductIds.reduce { a, b -> "$a,$b" }

        // Every call makes a new adapter, replacing any related items loaded before.
        adapter = ProductsGridAdapter(activity!!)
        grid?.setAdapter(adapter)
        // The detector asks for the next page as the grid scrolls. The request pages through the
        // product's category with the excluded ids, page number and page size taken from the
        // detector.
        BFScrollThresholdDetector(grid!!, adapter!!, 25) { d, callback ->
            val request = BFRequest(this, "category/" + product?.categoryId
                    + "/products?excludeProductIds=" +
                    notProductIds + "&page=" + d.nextPageNum + "&limit=" + d.numPerPage, ProductArrayResponse::class)
            request.send({
                // Once the detector reports no more pages, the footer spinner is hidden.
                if (!d.hasMore) {
                    footerLoader?.hide()
                }
                adapter!!.addAll(it.results?.toMutableList())
                adapter!!.notifyDataSetChanged()
                // Passes the returned item count back to the detector so it can track paging; a
                // null result list passes null.
                callback(it.results?.size)
            })
        }.start().idle { _ ->
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only redraws the button from the wishlist getters; changing shoppingListId is up to the
     * caller.
     */
    fun toggleSaveToWishlist() {
        mHeader?.bindButtonImage(R.id.product_save_to_wishlist, saveToWishlistImg)
        mHeader?.bindText(R.id.product_save_to_wishlist, saveToWishlistText)
        mHeader?.bindBackground(R.id.product_save_to_wishlist, saveToWishlistBg)
        mHeader?.bindTextColor(R.id.product_save_to_wishlist, saveToWishlistColor)
    }
}
