/*
 * Shows one catalog page image in a pager and turns taps on it into product screens. onResume
 * finds the page from the field, the arguments or the intent, then registers a callback with that
 * catalog's CatalogCache and asks it to load the page file. The callback sets the image, its crop
 * rectangles and a gesture detector, and onPause cancels the pending load. The companion highlight
 * flag is shared by all pages and reapplied on resume, page selection and menu toggles. An
 * interstitial ad is requested whenever the view is created.
 */
package co.tortatec.blackfriday.android.fragments

import android.graphics.PointF
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.util.AreaMapView
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.android.util.CatalogCache
import co.tortatec.blackfriday.api.CatalogPage

import com.davemorrissey.labs.subscaleview.ImageSource
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.extensions.show
import com.solvalor.kotlin.android.helper.Helper

class CatalogPageFragment(page: CatalogPage? = null) : BFFragment(), ViewPager.OnPageChangeListener {
    companion object {
        /**
         * Static, so toggling it on one page changes the highlights of every page once
         * updateHighlightsEnabled runs there.
         */
        var highlightState: Boolean = false
    }

    var layout: View? = null
    var image: AreaMapView? = null

    var page: CatalogPage? = null
    /**
     * Set when the interstitial is shown, which stops onAdClosed from requesting another ad;
     * cleared when the page file arrives.
     */
    private var showedOnCurPage = false
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Zero-based pageNum 8 is the first that can show an ad, then every AD_GAP pages after it.
     */
    private val AD_START = 8
    private val AD_GAP = 15

    /**
     * The constructor argument goes only into the arguments bundle; onResume reads it back from
     * there.
     */
    init {
        arguments = Bundle().apply {
            Helper.putBundleKey(this, "catalog_page", page)
        }
    }

    /**
     * Zero-based index for the cache; a null page or page number gives 0.
     */
    val pageNum: Int
        get() = (page?.page ?: 1) - 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        createAndLoadInterstitialAd()
        layout = inflater.inflate(R.layout.fragment_catalog_page, container, false)
        image = layout?.findViewById(R.id.catalog_page_image)

        loader = layout?.findViewById(R.id.catalog_page_loader)
        val view = loader?.findViewById<ImageView>(R.id.loader)
        val anim = view?.drawable as AnimationDrawable?
        anim?.start()

        return layout
    }

    var loader: View? = null

    override fun onResume() {
        super.onResume()
        updateHighlightsEnabled()

        // Fallback order: the current field, then the arguments bundle, then the host intent.
        page = page ?: Helper.getBundleKey(arguments!!, "catalog_page", CatalogPage::class.java) ?:
                helper.getIntentKey("catalog_page", CatalogPage::class)

        // Send to CleverTap Event
        page?.sendCleverTap("AdScan viewed", this)

        if (page == null)
            return

        // A null image also returns here, as does an image that is already loaded, so revisiting a
        // page does not reload it.
        if (image?.isImageLoaded ?: true)
            return

        loader?.show()
        val cache = CatalogCache.find(page?.catalogId)
        // The callback is registered before loadPage starts the load; its page parameter shadows
        // the field and is the cache's own copy.
        cache?.waitForFile(pageNum) { page, file, i ->
            val cache = CatalogCache.find(page.catalogId)
            val year = cache?.catalog?.year ?: BFSettings.currentYear
            // The notice appears only when the catalog's year differs from the current year; a
            // missing catalog year counts as current.
            if (BFSettings.currentYear == year) {
                layout?.hide(R.id.store_is_old)
            } else {
                layout?.bindText(R.id.store_is_old, getString(R.string.attention_this_ad_scan_is_from_year, year))
                layout?.show(R.id.store_is_old)
            }
            log.i("i'm representing page num $pageNum and i'm going to load position $i with image ${page.image?.url}")
            // Replaces the field so later taps use this copy's crops and products.
            this.page = page
            loader?.hide()
            image?.setImage(ImageSource.uri((file.absolutePath)))
            page.cropRectangles?.let {
                image?.setRectFs(it)?.refresh()
            }
            // A new detector is set on each load, replacing the previous touch listener.
            setupGestureDetector()
            if (showedOnCurPage) {
                showedOnCurPage = false
            }
        }?.loadPage(pageNum)
    }

    override fun onPause() {
        super.onPause()
        // Stops this page's load so that pages leaving the screen do not keep downloading.
        CatalogCache.find(page?.catalogId)?.cancelPage(pageNum)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        applyHighlightStateToIcon(menu?.findItem(R.id.action_toggle_highlights))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        log.i("item=$item, position=$pageNum")
        return when (item?.itemId) {
            R.id.action_toggle_highlights -> {
                highlightState = !highlightState
                // Send to CleverTap
                cleverTap?.pushEvent("Area Map Toggle clicked", hashMapOf("Enabled" to if (highlightState) "yes" else "no"))
                applyHighlightStateToIcon(item)
                updateHighlightsEnabled()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPageSelected(position: Int) {
        updateHighlightsEnabled()
    }

    fun updateHighlightsEnabled() {
        image?.setHighlightsEnabled(highlightState)?.refresh()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    fun applyHighlightStateToIcon(item: MenuItem?) {
        item?.setIcon(if (highlightState)
            R.drawable.area_map_off_icon
        else
            R.drawable.area_map_icon)
    }

    fun handleImageClick(e: MotionEvent, p: PointF) {
        try {
            val count = page?.products?.size ?: 0
            // With no products there is nothing to open, so the user gets a notice instead.
            if (count == 0) {
                toast(R.string.catalog_first_to_know, true)
                return
            }

            // The tap point is in source-image pixels, the same space as the crop rectangles.
            val crop = page?.findClosestCrop(p)
            page?.attachProducts(crop)
            // A tap far from every crop shows a zoom hint instead of navigating.
            if (crop == null) {
                toast(R.string.catalog_page_zoom_tooltip)
                return
            }
            log.i("crop=$crop")
            startFragment(ProductFragment::class, "crop", crop)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Taps before the image is ready are only logged, but the event is still consumed.
            if (image?.isReady ?: false) {
                try {
                    // Converts view coordinates to image pixels so they match the crop coordinates
                    // at any zoom; IllegalArgumentException from this path is caught below.
                    val p = image!!.viewToSourceCoord(e.x, e.y)!!
                    handleImageClick(e, p)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            } else {
                log.i("Image is not ready yet")
            }
            return true
        }
    }

    fun setupGestureDetector() {
        val detector = GestureDetector(activity, GestureListener())
        image?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                return detector.onTouchEvent(event)
            }
        })
    }

    fun createAndLoadInterstitialAd() {
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = BaseApplication.instance.getString(R.string.ad_unit_catalog_full_screen_interstitial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // Example: page 9 gives pageNum 8, (8-8)%15 = 0, so the ad is shown; page 24 gives
                // 23, 15%15 = 0, so it is shown; page 10 gives 1, so it is not.
                if ((pageNum - AD_START) >= 0 && (pageNum - AD_START) % AD_GAP == 0 && mInterstitialAd.isLoaded && !showedOnCurPage) {
                    mInterstitialAd.show()
                    showedOnCurPage = true
                }
            }

            override fun onAdClosed() {
                // After an ad was shown on this page, closing it requests no new ad.
                if (!showedOnCurPage) {
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }
            }
        }
    }
}
