/*
 * Shows one catalog as a swipeable strip of page images above a grid of the chosen page's
 * products. onCreateView builds the views, the left/right tap arrows and the page listener.
 * onActivityCreated attaches the pager adapter and downloads the catalog by id, by product id or
 * by slug. Each download result, page selection and pager item goes through loadPage, which waits
 * on CatalogCache for the page and then refills the grid or runs a callback. A banner ad reloads
 * on every page change, and the interstitial helpers run a caller's callback after any full-screen
 * ad closes.
 */
package co.tortatec.blackfriday.android.fragments

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.activity.CatalogPageActivity
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.extensions.bindImageWithSize
import co.tortatec.blackfriday.android.extensions.newGoogleAdRequest
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.android.util.CatalogCache
import co.tortatec.blackfriday.android.util.ProductsGridAdapter
import co.tortatec.blackfriday.android.util.ViewPagerAdapter
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Catalog
import co.tortatec.blackfriday.api.CatalogPage
import co.tortatec.blackfriday.api.CatalogResponse
import co.tortatec.blackfriday.api.Product
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.solvalor.kotlin.android.Display
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.extensions.setOnTouchListener
import com.solvalor.kotlin.android.extensions.show
import com.solvalor.kotlin.android.helper.Helper
import `in`.srain.cube.views.GridViewWithHeaderAndFooter

class CatalogFragment : BFFragment() {

    /**
     * Kept so PagesAdapter.getView can inflate page views; it is set only in onCreateView.
     */
    var inflater: LayoutInflater? = null
    var layout: View? = null
    /**
     * Stays null until a download returns, so the pager reports zero pages until then.
     */
    var catalog: Catalog? = null
    var catalogId: Int = 0
    var mListView: GridViewWithHeaderAndFooter? = null
    var mHeader: ViewPager? = null
    var mHeaderAdapter: PagesAdapter? = null
    var mNoCatalogs: View? = null
    var mFullHeader: View? = null
    /**
     * Once true, an empty first page no longer opens CatalogPageActivity; the shown code only ever
     * sets it to true.
     */
    var stayCurPage = false

    /**
     * Assigned in createAndLoadBannerAd; calling requestBannerAd before that throws because the
     * property is lateinit.
     */
    private lateinit var mAdView: AdView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        val layout = inflater.inflate(R.layout.fragment_catalog, container, false)!!
        mListView = layout.findViewById(R.id.catalog)
        // Inflated against the grid for its layout params but not attached; addHeaderView attaches
        // it below.
        mFullHeader = inflater.inflate(R.layout.listitem_header_catalog_pages, mListView, false)
        mHeader = mFullHeader?.findViewById(R.id.catalog_pages)

        mHeader?.offscreenPageLimit = 1
        // A negative margin draws neighbouring pages closer, so together with the partial page
        // width the pages beside the current one peek in.
        mHeader?.pageMargin = -(resources.getDimension(R.dimen.listitem_header_catalog_page_margin_page_margin).toInt())


        // Left arrow acts only on finger up. From page 1, i is 0: the pager moves to 0 and the
        // arrow hides, since no earlier page exists. From page 0, i is -1 and the arrow just
        // hides. Returning true consumes every touch.
        mFullHeader?.setOnTouchListener(R.id.catalog_page_left) { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val i = (mHeader?.currentItem ?: 0) - 1
                log.i("left $i")
                if (i >= 0) {
                    mHeader?.setCurrentItem(i, true)
                    if (i == 0) {
                        view.hide()
                    }
                } else {
                    view.hide()
                }
                mFullHeader?.show(R.id.catalog_page_right)
            }
            return@setOnTouchListener true
        }
        // Right arrow mirrors the left one. With n = 5 at page 3, i is 4: the pager moves there
        // and the arrow hides because i + 1 equals n.
        mFullHeader?.setOnTouchListener(R.id.catalog_page_right) { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val n = mHeaderAdapter?.getCount() ?: 0
                val i = (mHeader?.currentItem ?: 0) + 1

                log.i("right $i count ${mHeaderAdapter?.getCount()}")

                if (i < n) {
                    mHeader?.setCurrentItem(i, true)
                    if ((i + 1) == n) {
                        view.hide()
                    }
                } else {
                    view.hide()
                }
                mFullHeader?.show(R.id.catalog_page_left)
            }
            return@setOnTouchListener true
        }
        mHeader?.minimumWidth = Display.screenWidth
        mHeader?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                // Marks positions 2, 12, 22 and so on the first time each is selected; position 0
                // gives (0 - 2) % 10 = -2 in Kotlin, so it is not marked.
                val shown = hasShown[position] ?: false
                if (((2 == position) || (position - 2) % 10 == 0) && !shown) {
                    hasShown.put(position, true)
                }

                // Each selection refills the grid, updates the counter and year notice, and
                // requests a new banner.
                loadPage(position)
                bindCurrentPage(position)

                requestBannerAd()

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Added with no data and as not selectable, so taps on the strip are not grid item clicks.
        mListView?.addHeaderView(mFullHeader, null, false)

        mNoCatalogs = inflater.inflate(R.layout.fragment_catalog_no_items, container, false)

        // A second header holds the empty message above the grid; loadPage shows or hides it.
        mListView?.addHeaderView(mNoCatalogs)
        this.layout = layout

        // Must follow the assignment of this.layout above, because createAndLoadBannerAd looks the
        // ad view up through it.
        createAndLoadBannerAd()

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mHeaderAdapter = PagesAdapter()
        mHeader?.adapter = mHeaderAdapter


        // The intent keys are tried in order: catalog_id, then product_id, then catalog_slug, and
        // the first one present wins. A non-numeric id makes toInt throw. catalog_page_number is a
        // zero-based pager index.
        catalogId = helper.getIntentKey("catalog_id")?.toInt() ?: 0
        val catalogPageNumber = helper.getIntentKey("catalog_page_number")?.toInt() ?: 0

        if (catalogId > 0) {
            // Download specified Catalog object
            BFRequest(this, "catalog/" + catalogId, CatalogResponse::class).send({ resp ->
                this.catalog = resp.result
                CatalogCache.init(catalog)
                // The pager is told of the new page count before it is moved.
                mHeaderAdapter?.notifyDataSetChanged()
                mHeader?.currentItem = catalogPageNumber
                loadPage(catalogPageNumber)
                bindCurrentPage(catalogPageNumber)
            })
        } else {

            val productId = helper.getIntentKey("product_id")?.toInt() ?: 0
            if (productId > 0) {
                // Download the catalog containing the specified product
                BFRequest(this, "product/" + productId + "/catalog", CatalogResponse::class).send({ resp ->
                    this.catalog = resp.result
                    // The server page is one-based, so page 3 becomes index 2; a missing page
                    // defaults to 1 and so to index 0.
                    var catalogPageNumber = this.catalog?.currentPage?.page ?: 1
                    catalogPageNumber -= 1
                    CatalogCache.init(catalog)
                    // The pager learns the new page count, then moves to the product's page before
                    // loading, so the header and the grid show the same page.
                    mHeaderAdapter?.notifyDataSetChanged()
                    mHeader?.setCurrentItem(catalogPageNumber)
                    loadPage(catalogPageNumber)
                    bindCurrentPage(catalogPageNumber)
                })
            } else {
                // With no slug either, nothing is requested and the pager stays empty.
                helper.getIntentKey("catalog_slug")?.let { catalog_slug ->
                    log.i("catalog_slug=" + catalog_slug)
                    BFRequest(this, "catalog/" + catalog_slug, CatalogResponse::class).send({ resp ->
                        this.catalog = resp.result
                        log.i("catalog_slug=" + catalog)
                        CatalogCache.init(catalog)
                        mHeaderAdapter?.notifyDataSetChanged()
                        mHeader?.currentItem = catalogPageNumber
                        loadPage(catalogPageNumber)
                        bindCurrentPage(catalogPageNumber)
                    })
                }
            }
        }

    }


    /**
     * Copies the page's product map values in the map's iteration order; a null page, null map or
     * empty map all give an empty list.
     */
    fun getProducts(page: CatalogPage?): ArrayList<Product> {
        val products: List<Product>? = page?.products?.values?.toList()
        log.i("products = ${products?.size}")
        if (products != null && products.size > 0) {
            return ArrayList(products)
        }
        return ArrayList()
    }

    /**
     * With updateList false, only onComplete runs; the pager adapter uses this to fetch a page's
     * image without touching the grid. onComplete always runs after any grid update.
     */
    fun loadPage(pageNum: Int, updateList: Boolean = true, onComplete: ((page: CatalogPage, pageNum: Int) -> Unit)? = null) {
        // The callback is registered first, then loadPage on the returned cache starts the fetch
        // for that index.
        CatalogCache.init(catalog).waitForPage(pageNum, { page, _ ->
            if (updateList) {
                val products = getProducts(page)
                if (products.size == 0) {
                    if (!stayCurPage) {
                        val pages = catalog?.pages
                        val hasPages = catalog?.let { pages?.let { it.size != 0 } }
                        // Only an empty first page of a catalog that has pages triggers this, and
                        // stayCurPage then blocks repeats.
                        if (hasPages!! && pageNum == 0) {
                            stayCurPage = true
                            try {
                                val context = activity
                                val intent = Intent(context, CatalogPageActivity::class.java)
                                Helper.putIntentKey(intent, "catalog", catalog)

                                Helper.putIntentKey(intent, "catalog_page", page)
                                startActivity(intent)

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                    mNoCatalogs?.show()
                } else
                    mNoCatalogs?.hide()
                // Each click reads from the products list captured for this page, so the listener
                // is replaced on every load.
                mListView?.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                    startFragment(ProductFragment::class, "product", products.get(i))
                }
                // activity is null while the fragment is detached, and then the grid is left as it
                // was.
                if (activity != null) {
                    mListView?.adapter = ProductsGridAdapter(activity!!, products)
                    // The pager's tag holds the page last loaded into the grid.
                    mHeader?.setTag(page)
                    uiUpdate()
                }

            }
            onComplete?.invoke(page, pageNum)
        }).loadPage(pageNum)
    }

    /**
     * Refreshes the pager's page count and redraws the header and grid after new data.
     */
    fun uiUpdate() {
        mHeaderAdapter?.notifyDataSetChanged()
        mFullHeader?.invalidate()
        mListView?.invalidate()
    }

    var hasShown: MutableMap<Int, Boolean> = HashMap()

    fun bindCurrentPage(position: Int) {
        // Positions at or past the page count, including every position while the catalog is null,
        // change nothing.
        val n = catalog?.pages?.size ?: 0
        if (position < n) {
            catalog?.pages?.get(position)?.sendCleverTap("AdScan viewed", this)
            // The zero-based position is shown one-based: position 0 of 12 pages gives 1 and 12 to
            // num_of_total.
            mFullHeader?.bindText(R.id.catalog_page_number, getString(R.string.num_of_total, position + 1, catalog?.pages?.size ?: 0))
            (catalog?.year ?: BFSettings.currentYear).let {
                if (BFSettings.currentYear == it) {
                    layout?.hide(R.id.store_is_old)
                } else {
                    layout?.bindText(R.id.store_is_old, getString(R.string.attention_this_ad_scan_is_from_year, it))
                    layout?.show(R.id.store_is_old)
                }
            }
        }

    }

    inner class PagesAdapter : ViewPagerAdapter() {
        override fun getPageWidth(position: Int): Float {
            return ViewPagerAdapter.PARTIAL_PAGE_WIDTH
        }

        override fun getCount() = catalog?.pages?.size ?: 0

        override fun getView(position: Int, pager: ViewPager): View {
            // Requires onCreateView to have run, since inflater is read with !!.
            val view = inflater!!.inflate(R.layout.pageritem_catalog_page, pager, false)
            loadPage(position, false, { page, pageNum ->
                val colorDrawable = pager.background as ColorDrawable
                // Drops the alpha byte and keeps RGB: 0xFF1A2B3C becomes 0x1A2B3C, sent as
                // bg=1A2B3C, so the image can be matched to the pager's background. The cast
                // throws if the background is not a ColorDrawable.
                val bgColor = colorDrawable.color and 0xffffff
                view.bindImageWithSize(R.id.catalog_page, page.image, qs = String.format("bg=%06X", bgColor))
                view.setOnClickListener {
                    val intent = Intent(activity, CatalogPageActivity::class.java)
                    Helper.putIntentKey(intent, "catalog", catalog)
                    Helper.putIntentKey(intent, "catalog_page", page)
                    log.i("catalog_page=" + pageNum + ", image=" + page.image?.url)
                    startActivity(intent)
                }
            })
            return view
        }

    }

    fun createAndLoadBannerAd() {
        // The cast throws if layout is null or the view is missing.
        mAdView = layout?.findViewById(R.id._ad_view) as AdView
        requestBannerAd()
    }

    fun requestBannerAd() {
        val adRequest = AdRequest.Builder().build()
        // A fresh request is built on each call, and onPageSelected calls this for every page
        // change.
        mAdView.loadAd(adRequest)
    }

    /**
     * Google interstitial ad
     */

    var interstitial: InterstitialAd? = null

    fun loadGoogleAdInterstitial() {
        try {
            // A detached fragment skips loading; an IllegalStateException from the resource or ad
            // calls is reported instead of crashing.
            if (!isDetached) {
                interstitial = InterstitialAd(activity)
                interstitial?.adUnitId = getString(R.string.ad_unit_catalog_interstitial)
                val adRequest = helper.newGoogleAdRequest()
                interstitial?.loadAd(adRequest)
            }
        } catch (e: IllegalStateException) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    /**
     * A load started here cannot finish before the isLoaded check below, so the first call runs
     * callback at once. Each call replaces the previous listener, so only the latest callback
     * fires on close.
     */
    fun showGoogleAdInterstitial(callback: () -> Unit) {
        if (interstitial == null) {
            loadGoogleAdInterstitial()
        }
        // callback runs from onAdClosed, or at once when no ad is ready to show.
        interstitial?.adListener = object : AdListener() {
            // The next ad is requested before callback so one can be ready for the following call.
            override fun onAdClosed() {
                loadGoogleAdInterstitial()
                callback()
            }
        }
        if (interstitial?.isLoaded == true) interstitial?.show() else callback()
    }
}
