/*
 * Drives the stores tab and the single-store screen under Robolectric, checking the text each
 * screen shows and the intent each control starts. storesTab opens MainActivity, picks the second
 * action-bar tab and waits until the stores fragment has an adapter. rows then turns that adapter
 * into one "header names" string per row, so a whole list is checked in one assertion. storeScreen
 * opens BFActivity hosting StoreFragment for one store id. Before each click whose launch is
 * checked, the queue of started activities is cleared, so nextStartedActivity or launchNext
 * returns what that click started and not an earlier launch.
 */
package co.tortatec.blackfriday

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.SearchView
import android.widget.ImageView
import android.widget.RatingBar
import android.webkit.WebView

import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.fragments.AdFragment
import co.tortatec.blackfriday.android.fragments.CatalogFragment
import co.tortatec.blackfriday.android.fragments.LoginFragment
import co.tortatec.blackfriday.android.fragments.StoreFragment
import co.tortatec.blackfriday.android.fragments.StoresFragment
import co.tortatec.blackfriday.android.fragments.WebViewFragment
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Store
import co.tortatec.blackfriday.api.StoreObjectResponse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StoresTest : AppTest() {

    /**
     * The adapter returned here is the object the search box later filters, so reading
     * rows(adapter) after setQuery shows the narrowed list.
     */
    private fun storesTab(): Pair<MainActivity, StoresFragment.StoresAdapter> {
        val main = launch(MainActivity::class.java).get()
        main.supportActionBar!!.let { it.selectTab(it.getTabAt(1)) }
        // The list arrives after the tab is selected, so the adapter is read only once it is
        // non-null.
        waitFor("the stores") { main.mStoresFragment?.adapter != null }
        return main to main.mStoresFragment!!.adapter!!
    }

    /**
     * Each row becomes its header id followed by its store names. The !! on name means a row
     * holding a nameless store would throw here, which is why the nameless case below reads names
     * directly.
     */
    private fun rows(adapter: StoresFragment.StoresAdapter) =
            adapter.results.map { row -> "${row.getHeaderId()} " + row.stores.joinToString { it.name!! } }

    @Test
    fun storesShowFeaturedThenLetterRowsAndTheFilterNarrowsThem() {
        val (main, adapter) = storesTab()
        // The featured row (★) comes first, then one row per first letter in alphabetical order,
        // and a name starting with a digit goes under # at the end. A store can appear twice, once
        // among the featured and once under its letter.
        assertEquals(listOf("★ Acme, Apex Outlet, Best Deals", "A Acme, Apex Outlet, Atlas Home", "B Best Deals",
                "C Crown Electronics", "# 99 Cents Plus"), rows(adapter))
        // This second adapter is built directly over three stores to check ordering edge cases. A
        // store with a null name comes first, and case is ignored, so the lowercase "acme" sorts
        // before "Crown". Each store lands in its own row, and no featured row appears.
        val nameless = main.mStoresFragment!!.StoresAdapter(null, arrayOf(Store().apply { name = "Crown" }, Store(), Store().apply { name = "acme" }))
        assertEquals("a store with no name sorts first", listOf(listOf(null), listOf("acme"), listOf("Crown")), nameless.results.map { row -> row.stores.map { it.name } })

        // The filter matches part of a name regardless of case. "ap" keeps only the store whose
        // name begins "Apex", in both the featured row and the A row, and the rows left empty (B,
        // C, #) are dropped.
        findAll(main.window.decorView, SearchView::class.java).single().setQuery("ap", false)
        assertEquals(listOf("★ Apex Outlet", "A Apex Outlet"), rows(adapter))

        shadowOf(app).clearNextStartedActivities()
        settle(100)
        // Each store's image view carries its Store as tag, which is how the filtered store's
        // image is found to tap.
        findAll(main.window.decorView, ImageView::class.java).first { (it.tag as? Store)?.name == "Apex Outlet" }.performClick()
        // The launched screen is a BFActivity whose fragment-class extra says which screen it
        // hosts; StoreFragment here.
        val store = launchNext().get()
        assertEquals(StoreFragment::class.java, store.intent.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
        waitForText(store, "Apex Outlet")
    }

    private fun storeScreen(id: String) = launch(BFActivity::class.java, fragmentIntent(StoreFragment::class.java, "store_id" to id)).get()

    @Test
    fun storeShowsItsDetailsAdScansAndAdAndItsButtonsOpenTheirPages() {
        val store = storeScreen("1")
        waitForText(store, "Acme app coupon: 10% off")
        waitForText(store, "Acme Cyber Monday")
        val text = screenText(store)
        listOf("Acme", "Doors open: 6 AM Friday", "10 votes", "Acme Black Friday Ad", "Sponsored").forEach { assertTrue(it, it in text) }
        assertFalse(text.any { it.startsWith("Attention") })
        // The asserted progress is twice the average rating. Store 4 below keeps a sum of 9 over 3
        // votes before the new rating (14 over 4 after it), an average of 3, and shows progress 6.
        // By the same rule, 8 here means an average of 4 stars over the ten votes.
        assertEquals(8, store.findViewById<RatingBar>(R.id.store_rating).progress)

        shadowOf(app).clearNextStartedActivities()
        store.findViewById<android.view.View>(R.id.store_shop_now).performClick()
        assertEquals("https://acme.example/deals", shadowOf(app).nextStartedActivity.getStringExtra("webview_url"))
        // The click hit is reported in the background, so the test polls the server's per-path hit
        // count until "/click/store/1" appears, instead of checking right after the click.
        waitFor("the click count") { server?.hits?.get("/click/store/1") != null }
        store.findViewById<android.view.View>(R.id.store_coupons).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The coupon link leaves the app as an ACTION_VIEW intent, with three utm_ parameters
            // appended to the store's coupon address.
            assertEquals("https://acme.example/coupons?utm_source=ad&utm_medium=android&utm_campaign=bf", it.dataString)
        }
        store.findViewById<android.view.View>(R.id.store_locations).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(WebViewFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("https://acme.example/stores", it.getStringExtra("webview_url"))
        }
        // Taps the LinearLayout at index 1 among those found under the catalog list, which asks
        // for CatalogFragment with catalog id "1".
        findAll(store.findViewById(R.id.store_catalogs), android.widget.LinearLayout::class.java)[1].performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(CatalogFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("1", it.getStringExtra("catalog_id"))
        }
        store.findViewById<android.view.View>(R.id.listitem_ad).performClick()
        val ad = launchNext().get()
        assertEquals(AdFragment::class.java, ad.intent.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
        val webview = ad.findViewById<WebView>(R.id.news_item_webview)
        // AdFragment loads the ad's page into its WebView after the screen opens, so the test
        // waits for a last loaded URL before comparing it.
        waitFor("the ad page") { shadowOf(webview).lastLoadedUrl != null }
        assertEquals("https://acme.example/app-coupon", shadowOf(webview).lastLoadedUrl)
    }

    @Test
    fun anOldStoreShowsTheYearNoticeAndAStoreWithoutAdScansSaysSo() {
        val old = storeScreen("6")
        waitForText(old, "Attention: these ad scans are from 2024.")
        val apex = storeScreen("2")
        waitForText(apex, "Apex Doorbusters")
        assertFalse("no coupon URL", apex.findViewById<android.view.View>(R.id.store_coupons).isEnabled)
        val empty = storeScreen("3")
        waitForText(empty, "This store has no ad scans yet.")
    }

    @Test
    fun ratingAStoreAsksForSignInFirstThenIsSentAndKept() {
        val store = storeScreen("4")
        waitForText(store, "3 votes")
        val bar = store.findViewById<RatingBar>(R.id.store_rating)
        // The bar's listener is called directly with fromUser true, as a touch choosing 5 stars
        // would call it.
        bar.onRatingBarChangeListener.onRatingChanged(bar, 5f, true)
        // Signed out, the rating is not kept: the bar returns to the store's average (progress 6,
        // an average of 3), and the sign-in sheet opens under the tag "login_fragment".
        assertEquals("the bar goes back to the store's rating", 6, bar.progress)
        waitFor("the sign-in sheet") { (store as FragmentActivity).supportFragmentManager.findFragmentByTag("login_fragment") is LoginFragment }

        signIn()
        // After signing in, the store screen is opened again, so the rating below is made from a
        // screen loaded while signed in.
        val signedIn = storeScreen("4")
        waitForText(signedIn, "3 votes")
        val bar2 = signedIn.findViewById<RatingBar>(R.id.store_rating)
        bar2.onRatingBarChangeListener.onRatingChanged(bar2, 5f, true)
        waitForText(signedIn, "Your rating: 5")
        // The rating is sent in the background, so the store is fetched again until its vote count
        // moves from 3 to 4.
        waitFor("the rating to be kept") {
            call { BFRequest(it, "store/4", StoreObjectResponse::class) }.result!!.ratingCount == 4
        }
        val kept = call { BFRequest(it, "store/4", StoreObjectResponse::class) }.result!!
        // The store began with a sum of 9 over 3 votes. The 5 just given makes a sum of 14 over 4
        // votes, and the signed-in user's own rating comes back as 5.
        assertEquals(5, kept.userRating)
        assertEquals(14, kept.ratingSum)
        assertNotNull(ShadowToast.getLatestToast())
    }
}
