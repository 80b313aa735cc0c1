/*
 * Robolectric tests drive the ad scan screen and the page viewer through their real views. They
 * launch activities with intents, wait for the API data to appear, press arrows, grid items and
 * image points, and read the intents the app then starts from the application shadow. That shadow
 * keeps a queue of started intents, so a test clears it before the click whose intent it checks.
 * pageViewer opens the viewer on one page. shownPage must come before tap: it draws the page image
 * until its tiles are ready, and only then can tap map image coordinates to screen points.
 */
package co.tortatec.blackfriday

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View

import co.tortatec.blackfriday.android.activity.CatalogPageActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.fragments.CatalogFragment
import co.tortatec.blackfriday.android.fragments.CatalogPageFragment
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.android.util.AreaMapView
import co.tortatec.blackfriday.android.util.CatalogCache
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Catalog
import co.tortatec.blackfriday.api.CatalogResponse
import co.tortatec.blackfriday.api.Crop
import co.tortatec.blackfriday.api.Product
import co.tortatec.blackfriday.R

import com.clevertap.android.sdk.CleverTapAPI
import com.solvalor.kotlin.android.helper.Helper

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics lets the Bitmap and Canvas in shownPage really draw, which the page image needs
 * before it reports ready.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogTest : AppTest() {

    /**
     * A lone ACTION_UP with no DOWN before it, at (0,0) with zero times, is enough for the page
     * arrows: the tests below see the pager move after one.
     */
    private fun up(v: View) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    /**
     * Reads every adapter position and keeps only Product items, so header and filler cells drop
     * out; an empty adapter gives an empty list.
     */
    private fun productNames(grid: GridViewWithHeaderAndFooter) =
            grid.adapter.let { a -> (0 until a.count).mapNotNull { (a.getItem(it) as? Product)?.name } }

    @Test
    fun adScanShowsItsPagesAndThePageProductsAndOpensThem() {
        // The "1 of 3" label counts pages from 1 and shows the total, here three pages for catalog
        // 1.
        val scan = launch(BFActivity::class.java, fragmentIntent(CatalogFragment::class.java, "catalog_id" to "1")).get()
        waitForText(scan, "1 of 3")
        val grid = scan.findViewById<GridViewWithHeaderAndFooter>(R.id.catalog)
        // The grid fills after the page loads, so the test waits for both products and compares
        // them as a set, without their order.
        waitFor("page 1's products") { productNames(grid).size == 2 }
        assertEquals(setOf("4K Smart TV 55in", "Bluetooth Speaker"), productNames(grid).toSet())

        val pager = scan.findViewById<ViewPager>(R.id.catalog_pages)
        // Page labels count from 1 and the pager from 0, so "2 of 3" goes with currentItem 1.
        up(scan.findViewById(R.id.catalog_page_right))
        waitForText(scan, "2 of 3")
        assertEquals(1, pager.currentItem)
        waitFor("page 2's products") { productNames(grid).toSet() == setOf("Building Blocks Set", "Remote Control Car") }
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.catalog_page_left).visibility)
        up(scan.findViewById(R.id.catalog_page_right))
        waitForText(scan, "3 of 3")
        // On the last page the right arrow is gone, not just hidden, while the left one is visible
        // from page 2 on.
        assertEquals("no page to the right", View.GONE, scan.findViewById<View>(R.id.catalog_page_right).visibility)
        // A 9999.99 price is shown blank (see formattedSalePrice in RulesTest), so no digits of it
        // reach the screen.
        assertTrue("the 9999.99 price is hidden", screenText(scan).none { it.contains("9999") })

        shadowOf(app).clearNextStartedActivities()
        // The header's cells come first in the adapter, headerViewCount * 2 of them as this
        // position takes it, so the click lands on the first product.
        grid.performItemClick(grid, grid.headerViewCount * 2, 0)
        shadowOf(app).nextStartedActivity.let {
            assertEquals(ProductFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("the grid's first product, past the header cells", productNames(grid).first(), Helper.getIntentKey(it, "product", Product::class.java)!!.name)
        }
        // Clicking the pager's last child opens the page viewer, which gets the whole catalog as
        // an intent extra.
        pager.getChildAt(pager.childCount - 1).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(CatalogPageActivity::class.java.name, it.component!!.className)
            assertEquals(1, Helper.getIntentKey(it, "catalog", Catalog::class.java)!!.catalogId)
        }
    }

    @Test
    fun viewInAdScanOpensTheProductsPage() {
        // With only a product_id, the scan opens on the page that holds product 4: the label says
        // "2 of 3" and the pager is at index 1.
        val scan = launch(BFActivity::class.java, fragmentIntent(CatalogFragment::class.java, "product_id" to "4")).get()
        waitForText(scan, "2 of 3")
        assertEquals(1, scan.findViewById<ViewPager>(R.id.catalog_pages).currentItem)

        var shown = false
        val fragment = (scan as FragmentActivity).supportFragmentManager.findFragmentByTag(BFActivity.SINGLE_FRAGMENT_TAG) as CatalogFragment
        // The flag is read right after the call, with no wait, so with no ad loaded the callback
        // has to run at once.
        fragment.showGoogleAdInterstitial { shown = true }
        assertTrue("with no ad ready the action goes on at once", shown)
    }

    /**
     * Pages are numbered from 1 here, so pageViewer(2) passes pages[1] along with catalog 1
     * fetched through the API.
     */
    private fun pageViewer(page: Int): CatalogPageActivity {
        val catalog = call { BFRequest(it, "catalog/1", CatalogResponse::class) }.result!!
        val intent = Intent(app, CatalogPageActivity::class.java)
        Helper.putIntentKey(intent, "catalog", catalog)
        Helper.putIntentKey(intent, "catalog_page", catalog.pages!![page - 1])
        return launch(CatalogPageActivity::class.java, intent).get()
    }

    /**
     * The pager keeps nearby pages built, so several CatalogPageFragments exist at once; the one
     * wanted has pageNum equal to the current item and is resumed.
     */
    private fun shownPage(viewer: CatalogPageActivity): CatalogPageFragment {
        val pager = viewer.findViewById<ViewPager>(R.id.catalog_pages)
        val fragment = (viewer as FragmentActivity).supportFragmentManager.fragments
                .filterIsInstance<CatalogPageFragment>().first { it.pageNum == pager.currentItem && it.isResumed }
        val image = fragment.image!!
        // The view loads its tiles as it is drawn, as the screen would draw it.
        val canvas = Canvas(Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888))
        waitFor("the page image") {
            image.draw(canvas)
            image.isReady
        }
        return fragment
    }

    /**
     * Source coordinates are pixels of the page image; sourceToViewCoord turns them into the view
     * point to touch. DOWN then UP 50 ms later at that point makes a tap, and settle gives the app
     * time to act on it before the caller checks.
     */
    private fun tap(image: AreaMapView, sx: Float, sy: Float) {
        val p = image.sourceToViewCoord(sx, sy)!!
        val t = SystemClock.uptimeMillis()
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        settle(400)
    }

    @Test
    fun pageViewerShowsThePageImageAndATapOpensTheProductsInTheArea() {
        val viewer = pageViewer(2)
        // The title uses the same 1-based "n of total" form as the scan's page label.
        assertEquals("2 of 3", viewer.title)
        val page = shownPage(viewer)
        // getPage takes the 0-based index, so index 1 is page 2, the page on screen, and it has
        // tap areas.
        assertTrue(CatalogCache.find(1)!!.getPage(1)!!.crops!!.isNotEmpty())

        shadowOf(app).clearNextStartedActivities()
        // The tap falls in an area whose crop comes back in the started intent with its products
        // attached, both toys of page 2.
        tap(page.image!!, 100f, 300f)
        val crop = Helper.getIntentKey(shadowOf(app).nextStartedActivity, "crop", Crop::class.java)!!
        assertEquals(listOf("Building Blocks Set", "Remote Control Car"), crop.fullProducts!!.map { it.name })

        // This point opens nothing and shows the zoom tooltip as a toast.
        tap(page.image!!, 150f, 100f)
        assertEquals(app.getString(R.string.catalog_page_zoom_tooltip), ShadowToast.getTextOfLatestToast())

        val pager = viewer.findViewById<ViewPager>(R.id.catalog_pages)
        pager.currentItem = 0
        settle(100)
        assertEquals("1 of 3", viewer.title)
        // The pager's private listener list is read by reflection. After the move back to page 1
        // it must hold three listeners, the viewer's and one for each page still built, so pages
        // that are gone have taken theirs off.
        val listeners = ViewPager::class.java.getDeclaredField("mOnPageChangeListeners").apply { isAccessible = true }.get(pager) as List<*>
        assertEquals("the viewer's and the two pages still built", 3, listeners.size)
        val first = shownPage(viewer)
        tap(first.image!!, 50f, 50f)
        // The crop's products array holds product ids, here just 1, while fullProducts holds the
        // attached Product objects.
        assertEquals(listOf(1), Helper.getIntentKey(shadowOf(app).nextStartedActivity, "crop", Crop::class.java)!!.products!!.toList())
    }

    @Test
    fun highlightToggleSwitchesTheAreasAndItsIcon() {
        val page = shownPage(pageViewer(1))
        // highlightState lives on the class, not on one fragment, so the test works from whatever
        // value it finds and two toggles bring it back.
        val before = CatalogPageFragment.highlightState
        val item = RoboMenuItem(R.id.action_toggle_highlights)
        assertTrue(page.onOptionsItemSelected(item))
        assertEquals(!before, CatalogPageFragment.highlightState)
        val events = CleverTapAPI.getDefaultInstance(app)!!.events
        // The last CleverTap event records the new state: "yes" when highlights were off before
        // the toggle.
        assertEquals("Area Map Toggle clicked" to mapOf("Enabled" to if (before) "no" else "yes"), events.last())
        assertTrue(page.onOptionsItemSelected(item))
        assertFalse(CatalogPageFragment.highlightState != before)
    }
}
