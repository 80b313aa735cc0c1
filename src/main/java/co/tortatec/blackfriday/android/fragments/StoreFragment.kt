/*
 * Shows one store's page: name, image, hours, a notice when its ad scans are from another year,
 * shop, subscribe, rating, coupon and location actions, its catalogs and one sponsored ad.
 * onActivityCreated finds the store from a passed object, an id or a slug. The id and slug paths
 * fetch it with BFRequest, and each load ends in bindStore, which fills the views and by default
 * calls loadCatalogs. The store, layout and catalogs fields are shared state: loadCatalogs does
 * nothing until store is set and reuses cached catalogs, and bindCatalogs rebuilds rows only when
 * their count changes. onResume repeats the catalog and ad steps.
 */
package co.tortatec.blackfriday.android.fragments

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.extensions.bindImageWithSize
import co.tortatec.blackfriday.android.extensions.newGoogleAdRequest
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.android.util.RatingListener
import co.tortatec.blackfriday.api.Ad
import co.tortatec.blackfriday.api.AdArrayResponse
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Catalog
import co.tortatec.blackfriday.api.CatalogArrayResponse
import co.tortatec.blackfriday.api.Store
import co.tortatec.blackfriday.api.StoreObjectResponse

import com.google.android.gms.ads.AdView
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.extensions.setEnabled
import com.solvalor.kotlin.android.extensions.setOnClickListener
import com.solvalor.kotlin.android.extensions.show

/**
 * Takes an integer arg under the key "store_id" or entire store object under the key "store"
 */
class StoreFragment : BFFragment() {
    /**
     * The store being shown. It is read lazily by click and rating handlers, so they act on the
     * latest store that was loaded.
     */
    var store: Store? = null
    /**
     * Root view inflated in onCreateView. Every binding goes through it, so binds before inflation
     * do nothing.
     */
    var layout: View? = null
    /**
     * Catalogs fetched for the store. Once this array is non-empty, loadCatalogs reuses it instead
     * of sending the request again.
     */
    var catalogs: Array<Catalog>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        layout = inflater.inflate(R.layout.fragment_store, container, false)
        layout?.findViewById<AdView>(R.id._ad_view)?.loadAd(helper.newGoogleAdRequest())

        // The non-null assertion holds because layout was assigned two lines above.
        return layout!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A passed store object takes priority, and it is bound at once without a network request.
        store = helper.getIntentKey("store", Store::class)

        if (store != null) {
            bindStore()
            // A null storeId becomes 0, and loadAd then falls back to store.storeId, which is null
            // too, so the ad request is sent with storeId=0.
            loadAd(store!!.storeId ?: 0)
        } else {
            val id = helper.getIntentKey("store_id")?.toInt() ?: store?.storeId
            // The elvis binds tighter than the comparison, so a missing or non-positive id skips
            // to the slug lookup.
            if (id ?: 0 > 0) {
                loadStore(id!!)
                loadAd(id)
            } else {
                val slug = helper.getIntentKey("store_slug")
                if (slug != null) {
                    // After the slug resolves, this opens the store's primary catalog in a new
                    // activity and forwards catalog_page_number. The includePrimaryCatalog flag in
                    // the request supplies that catalog.
                    loadStore(slug) {
                        val catId = store?.primaryCatalog?.catalogId
                        val i  = helper.newIntent(BFActivity::class.java, CatalogFragment::class.java, BFActivity.INTENT_FRAGMENT_CLASS,
                                "catalog_id", catId)
                        i.putExtra("catalog_page_number", helper.getIntentKey("catalog_page_number"))
                        helper.startActivity(i)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadCatalogs()
        // If the store is still loading, loadCatalogs returns early and the ad waits too: bindStore
        // starts the catalog request once the store arrives, and opening by id or slug asks for
        // that store's own ad.
        if (store != null) loadAd()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_share, menu)
    }

    /**
     * Called after a successful login from the subscribe button or the rating bar, because
     * subscription needs a logged-in user.
     */
    fun loginSuccess() {
        layout?.hide(R.id.store_subscribe)
    }

    fun loadStore(id: Int, callback: ((StoreObjectResponse) -> Unit)? = null) {
        BFRequest(this, "store/$id?includePrimaryCatalog=1", StoreObjectResponse::class).send {
            store = it.result
            bindStore()
            callback?.invoke(it)
        }
    }

    fun loadStore(slug: String, callback: ((StoreObjectResponse) -> Unit)? = null) {
        BFRequest(this, "store/$slug?includePrimaryCatalog=1", StoreObjectResponse::class).send {
            store = it.result
            bindStore()

            // Only the slug path asks for the ad here, because its id is unknown until the
            // response arrives.
            if(store?.storeId ?: 0 > 0)
                loadAd(store!!.storeId ?: 0)

            callback?.invoke(it)
        }
    }

    fun bindStore(getCatalogs: Boolean = true) {
        // Sends a "Store viewed" event on every bind, including rebinds after each load.
        store?.sendCleverTap("Store viewed")
        shareable = store

        layout?.bindText(R.id.store_name, store?.name)
        layout?.bindImageWithSize(R.id.store_image, store?.image)
        layout?.bindText(R.id.store_hours, getString(R.string.doors_open, store?.storeHour))

        // A store without currentYear counts as current, so the old-scans notice stays hidden.
        val storeYear = store?.currentYear ?: BFSettings.currentYear
        if (BFSettings.currentYear == storeYear) {
            layout?.hide(R.id.store_is_old)
        } else {
            layout?.bindText(R.id.store_is_old, getString(R.string.attention_these_ad_scans_are_from_year, storeYear))
            layout?.show(R.id.store_is_old)
        }

        layout?.setOnClickListener(R.id.store_shop_now) {
            trigger(this@StoreFragment.store?.clickUrl)
            store?.sendCleverTap("Store Shop Now clicked")
            startFragment(WebViewFragment::class, "webview_url", this@StoreFragment.store?.externalUrl)
        }

        if (BFSettings.isLoggedIn) {
            layout?.hide(R.id.store_subscribe)
        } else {
            layout?.show(R.id.store_subscribe)
            // On login success the clicked view is hidden directly, and loginSuccess hides the
            // same store_subscribe view by id.
            layout?.setOnClickListener(R.id.store_subscribe) { view ->
                store?.sendCleverTap("Store Email Alerts clicked")
                showLogin {
                    view.hide()
                    loginSuccess()
                }
            }
        }

        // The cast throws if the layout lacks a store_rating RatingBar. The next line also
        // requires store to be non-null.
        val bar = layout?.findViewById<RatingBar>(R.id.store_rating) as RatingBar
        // Maps the 0–5 store rating onto the bar's range. For example, a rating of 3.5 with max 10
        // gives progress 7.
        bar.progress = (store!!.rating / 5f * bar.max).toInt()
        bar.onRatingBarChangeListener = RatingListener(this, "store ${store?.storeId}")
                .urlBuilder { "store/${store?.storeId}/rate" }
                .onUserRatingChange { rating ->
                    val done = {
                        store?.sendCleverTapRating((rating / 2f).toInt())
                        store?.userRating = rating.toInt()
                        layout?.bindText(R.id.store_rating_label, getString(R.string.your_rating_n, rating.toInt()))
                    }

                    if (!BFSettings.isLoggedIn) {
                        // A logged-out change snaps the bar back to the store average. The user's
                        // rating is applied only after login succeeds.
                        bar.progress = (store!!.rating / 5f * bar.max).toInt()
                        showLogin {
                            done()
                            loginSuccess()
                        }
                    } else
                        done()
                }
        log.i("progress=" + (store!!.rating / 5f * bar.max))
        layout?.bindText(R.id.store_rating_label, getString(R.string.x_num_votes, store!!.ratingCount))

        log.i("couponsurl=${store?.dpCouponUrl}")
        layout?.setEnabled(R.id.store_coupons, store?.hasCouponUrl)
        // A null hasCouponUrl still installs the listener, even though setEnabled got null above.
        // The utm parameters are appended to dpCouponUrl as a raw string.
        if (store?.hasCouponUrl ?: true) {
            layout?.setOnClickListener(R.id.store_coupons) {
                store?.sendCleverTap("Store Coupons clicked")
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(store?.dpCouponUrl + "?utm_source=ad&utm_medium=android&utm_campaign=bf"))
                startActivity(i)
            }
        }

        log.i("locationurl=${store?.storeFinderUrl}")
        layout?.setEnabled(R.id.store_locations, store?.hasFinderUrl)
        if (store?.hasFinderUrl ?: true) {
            layout?.setOnClickListener(R.id.store_locations) {
                store?.sendCleverTap("Store Locations clicked")
                startFragment(WebViewFragment::class, "webview_url", store?.storeFinderUrl)
            }
        }

        if (getCatalogs)
            loadCatalogs()
    }

    fun loadAd(storeId: Int = 0) {
        // A storeId of 0 means "use the current store", so onResume's loadAd() targets the loaded
        // store.
        val sId = if (storeId == 0) (store?.storeId ?: 0) else storeId

        BFRequest(this, "ads?limit=1&storeId=$sId", AdArrayResponse::class).send {
            // Only the first ad is used. An empty result leaves the ad views as they were.
            it.results?.getOrNull(0)?.let {
                bindAd(it)
            }
        }
    }

    fun loadCatalogs() {
        if (store == null) {
            log.i("can't get the catalogs right now because the store is null")
            return
        } else if ((catalogs?.size ?: 0) > 0) {
            bindCatalogs()
            return
        }

        BFRequest(this, "store/${store?.storeId ?: 0}/catalogs?Catalog.includeImage=1", CatalogArrayResponse::class).send {
            catalogs = it.results
            bindCatalogs()
        }
    }

    fun bindAd(ad: Ad) {
        layout?.bindImageWithSize(R.id.ad_image, ad.image)
        layout?.bindText(R.id.ad_title, ad.title)
        layout?.bindText(R.id.ad_type, R.string.sponsored)
        layout?.setOnClickListener(R.id.listitem_ad) {
            ad.sendCleverTap("Store Ad clicked", store)
            startFragment(AdFragment::class, "ad", ad)
        }
    }

    fun bindCatalogs() {
        val catsView = layout?.findViewById<LinearLayout>(R.id.store_catalogs) as LinearLayout

        // The elvis applies before ==, so both a null and an empty array show the no_catalogs view
        // and clear old rows.
        if (catalogs?.size ?: 0 == 0) {
            layout?.hide(R.id.store_catalogs_holder)
            layout?.show(R.id.no_catalogs)
            catsView.removeAllViews()
            return
        }

        log.i("catalogs.size=${catalogs?.size}\tcatsView.childCount=${catsView.childCount}")
        // When the row count already matches, the views are assumed current, so a resume does not
        // rebuild them.
        if (catalogs?.size ?: 0 == catsView.childCount) {
            return
        } else {
            layout?.show(R.id.store_catalogs_holder)
            layout?.hide(R.id.no_catalogs)
        }

        log.i("catalogs=$catalogs")
        catsView.removeAllViews()

        val inflater = LayoutInflater.from(activity)
        // The cast requires the list's parent background to be a ColorDrawable. Its color is
        // passed so catalog images match the background.
        val color = ((catsView.parent as View).background as ColorDrawable).color

        catalogs?.forEachIndexed { i, catalog ->
            val view = inflater.inflate(R.layout.pageritem_catalog, catsView, false)

            catsView.addView(view)
            view.bindText(R.id.catalog_title, catalog?.title)
            // Masking drops alpha before hex formatting. For example, 0xFF1A2B3C gives
            // "bg=1A2B3C".
            view.bindImageWithSize(R.id.catalog_image, catalog?.image, qs = "bg=%06X".format(color and 0xFFFFFF))
            view.setOnClickListener {
                startFragment(CatalogFragment::class, "catalog_id", catalog?.catalogId ?: 0)
            }
        }
    }
}
