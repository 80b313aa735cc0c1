/*
 * Tests cover start-up and navigation: the splash delay before MainActivity, the action-bar tabs
 * and pager kept in step, the Router turning site links into screen intents with their extras, and
 * the home news list opening an item. launchNext starts whatever activity the previous screen
 * asked for, so the tests can follow a flow one step at a time.
 */
package co.tortatec.blackfriday

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.ListView

import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.activity.SplashActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.fragments.NewsItemFragment
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.android.fragments.StoreFragment
import co.tortatec.blackfriday.android.util.Router

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    @Test
    fun splashOpensTheFourTabsAndThePagerFollowsThem() {
        launch(SplashActivity::class.java)
        settle(1000)
        assertNull("the splash waits 1.5 s", shadowOf(app).peekNextStartedActivity())
        // At 1.6 s in all, past the 1.5 s wait, MainActivity has been asked for, and launchNext
        // starts it.
        settle(600)
        val main = launchNext().get() as MainActivity
        val bar = main.supportActionBar!!
        assertEquals(listOf("Home", "Stores", "Categories", "Wish list"), (0..3).map { main.mSectionsPagerAdapter!!.getPageTitle(it) })
        assertEquals(4, bar.tabCount)

        // Selecting a tab moves the pager, and moving the pager selects its tab and puts that
        // tab's name in the bar title.
        bar.selectTab(bar.getTabAt(2))
        settle(100)
        assertEquals(2, main.mViewPager!!.currentItem)
        main.mViewPager!!.currentItem = 1
        settle(100)
        assertEquals(1, bar.selectedNavigationIndex)
        assertEquals("Stores", bar.title)
    }

    @Test
    fun routerOpensEachRoutesScreen() {
        // MainActivity is kept running here; the last block shows the Router acting differently
        // once it is gone.
        val main = launch(MainActivity::class.java)
        val from = launch(BFActivity::class.java).get()
        // run() must report the link as handled (the path is the failure message); route then
        // hands back the intent it started.
        fun route(path: String): Intent {
            assertTrue(path, Router(from, Uri.parse("https://www.shop-deals.example$path")).run())
            return shadowOf(app).nextStartedActivity
        }
        route("/news/3").let {
            assertEquals(BFActivity::class.java.name, it.component!!.className)
            assertEquals(NewsItemFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("3", it.getStringExtra("news_id"))
        }
        // Both ad link forms, with or without a leading number, give the product id from the last
        // segment.
        for (path in listOf("/ad/1/acme/7", "/ad/acme/laptop-15in/7")) {
            route(path).let {
                assertEquals(ProductFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
                assertEquals("7", it.getStringExtra("product_id"))
            }
        }
        // catalog_page_number counts from 0: "/page/3" gives "2", and no page segment gives "0".
        // catalog_slug is null when the link has no catalog segment.
        val pages = mapOf("/adscan/acme/page/3" to listOf(null, "2"), "/adscan/acme/acme-cyber-monday" to listOf("acme-cyber-monday", "0"),
                "/adscan/acme/acme-cyber-monday/page/2" to listOf("acme-cyber-monday", "1"), "/adscan/acme" to listOf(null, "0"))
        pages.forEach { (path, expected) ->
            route(path).let {
                assertEquals(StoreFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
                assertEquals("acme", it.getStringExtra("store_slug"))
                assertEquals(expected, listOf(it.getStringExtra("catalog_slug"), it.getStringExtra("catalog_page_number")))
            }
        }
        // A path the Router doesn't know is reported as not handled, and nothing is started.
        assertFalse(Router(from, Uri.parse("https://www.shop-deals.example/deals/today")).run())

        // With no running MainActivity, a link opens it as a new task, which hands the link on.
        main.pause().stop().destroy()
        val news = route("/news/3")
        assertEquals(MainActivity::class.java.name, news.component!!.className)
        // The new task clears the back stack, and the news id is handed on as openNewsId for
        // MainActivity to open.
        assertTrue(news.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("3", news.getStringExtra("openNewsId"))
    }

    @Test
    fun anUnknownLinkGoesOnToTheTabs() {
        // The splash is started with a link the Router rejects, and after its delay it still goes
        // on to MainActivity.
        launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop-deals.example/deals/today")))
        settle(1600)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeListsTheNewsAndATapOpensTheItem() {
        val main = launch(MainActivity::class.java).get()
        val list = main.findViewById<ListView>(R.id.news)
        waitFor("news") { list.adapter?.count == 3 }
        waitForText(main, "Best TV doorbusters")
        shadowOf(app).clearNextStartedActivities()
        // The click gives position 1 with row id 2, and the item screen then loads news item 2's
        // page.
        list.performItemClick(list.getChildAt(1), 1, 2)
        val item = launchNext().get()
        val webview = item.findViewById<WebView>(R.id.news_item_webview)
        // The WebView's URL is set after the item screen loads, so the test waits for it.
        waitFor("the news page") { shadowOf(webview).lastLoadedUrl != null }
        assertEquals("https://www.deals-app.example/app/news/2", shadowOf(webview).lastLoadedUrl)
    }
}
