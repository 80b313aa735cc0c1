/*
 * Tests cover the product screen, ratings, the wish list and sharing against the API the tests run
 * against. productScreen opens ProductFragment inside BFActivity for one product id, fragment
 * fetches that single fragment by its tag, and related reads the names in the related-products
 * grid. Signing in comes first wherever the server must know the user. Wish-list changes made from
 * screens and through direct API calls are then read back from the list tab.
 */
package co.tortatec.blackfriday

import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar

import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.fragments.CatalogFragment
import co.tortatec.blackfriday.android.fragments.NewsItemFragment
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.android.fragments.StoreFragment
import co.tortatec.blackfriday.android.fragments.WebViewFragment
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Product
import co.tortatec.blackfriday.api.ProductArrayResponse
import co.tortatec.blackfriday.api.ProductResponse
import co.tortatec.blackfriday.api.BFResponse

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class ProductTest : AppTest() {

    private fun productScreen(id: String) = launch(BFActivity::class.java, fragmentIntent(ProductFragment::class.java, "product_id" to id)).get()

    private fun fragment(a: Activity) = (a as FragmentActivity).supportFragmentManager.findFragmentByTag(BFActivity.SINGLE_FRAGMENT_TAG) as BFFragment

    /**
     * Only Product items are kept, so header and filler cells of the grid drop out.
     */
    private fun related(a: Activity) = a.findViewById<GridViewWithHeaderAndFooter>(R.id.products_related).adapter.let { ad ->
        (0 until ad.count).mapNotNull { (ad.getItem(it) as? Product)?.name }
    }

    @Test
    fun productShowsItsDealStoreRatingAndRelatedProductsAndOpensItsPages() {
        val screen = productScreen("1")
        waitForText(screen, "4K Smart TV 55in")
        waitFor("related products") { related(screen).isNotEmpty() }
        val text = screenText(screen)
        // The failure message includes the whole screen text, so a missing string shows what was
        // there instead.
        listOf("$299.99", "Acme", "4.0 of 5 (2 votes)", "More from Electronics").forEach { assertTrue("$it in $text", it in text) }
        assertEquals(listOf("Bluetooth Speaker", "Laptop 15in", "Tablet 10in", "Smart Watch"), related(screen))

        shadowOf(app).clearNextStartedActivities()
        // The catalog link passes the same product_id, so the scan opens on that product's page
        // (see CatalogTest).
        screen.findViewById<View>(R.id.product_catalog_layout).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(CatalogFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("1", it.getStringExtra("product_id"))
        }
        screen.findViewById<View>(R.id.product_shop_now).performClick()
        // The shop link opens a web screen on the store's page, and the click is reported to the
        // server on its own, hence the wait for the hit.
        assertEquals("https://acme.example/deals/product/1", shadowOf(app).nextStartedActivity.getStringExtra("webview_url"))
        waitFor("the click count") { server?.hits?.get("/click/product/1") != null }
        screen.findViewById<View>(R.id.product_store_layout).performClick()
        assertEquals(StoreFragment::class.java, shadowOf(app).nextStartedActivity.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))

        val jacket = productScreen("6")
        waitForText(jacket, "Winter Jacket")
        assertTrue("9999.99 stands for no price", screenText(jacket).none { it.contains("9999") })
    }

    @Test
    fun ratingAProductWhenSignedInIsSentAndKept() {
        signIn()
        val screen = productScreen("3")
        // Product 3 starts with one vote of 5.
        waitForText(screen, "5.0 of 5 (1 votes)")
        val bar = screen.findViewById<RatingBar>(R.id.product_rating)
        // The listener is called directly, with fromUser true as a drag on the bar would pass.
        bar.onRatingBarChangeListener.onRatingChanged(bar, 3f, true)
        waitForText(screen, "Your rating: 3")
        waitFor("the rating to be kept") { call { BFRequest(it, "product/3", ProductResponse::class) }.result!!.userRating == 3 }
        // The count goes from 1 to 2, so the new rating is added to the earlier vote and does not
        // replace it.
        assertEquals(2, call { BFRequest(it, "product/3", ProductResponse::class) }.result!!.ratingCount)
    }

    /**
     * Tab 3 is the wish list; settle lets the pager show it.
     */
    private fun wishlistTab(): MainActivity {
        val main = launch(MainActivity::class.java).get()
        main.supportActionBar!!.let { it.selectTab(it.getTabAt(3)) }
        settle(100)
        return main
    }

    @Test
    fun wishListAsksToSignInWhenSignedOut() {
        val main = wishlistTab()
        // Signed out, the wish list shows its empty view with a sign-in button, and the button
        // opens the login_fragment sheet.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.wishlist_empty).visibility)
        shadowOf(app).clearNextStartedActivities()
        main.findViewById<Button>(R.id.login_button).performClick()
        waitFor("the sign-in sheet") { (main as FragmentActivity).supportFragmentManager.findFragmentByTag("login_fragment") != null }
    }

    @Test
    fun savedProductsAreListedSortedAndATapRemovesOne() {
        signIn()
        val product = productScreen("10")
        waitForText(product, "Running Shoes")
        product.findViewById<View>(R.id.product_save_to_wishlist).performClick()
        waitForText(product, "Remove from wish list")
        // Products 7 and 2 are saved through the API after product 10 was saved from its screen.
        for (id in listOf("7", "2")) call { BFRequest(it, "shoppingList", mapOf("productId" to id), BFResponse::class) }

        val main = wishlistTab()
        val wishlist = main.mUserFragment!!
        waitFor("the saved products") { wishlist.adapter?.count == 3 }
        fun names() = wishlist.adapter!!.items.map { it.name }
        // The newest first: 2 (Bluetooth Speaker) was saved last, then 7 (Laptop 15in), then 10
        // (Running Shoes).
        assertEquals("most recent first", listOf("Bluetooth Speaker", "Laptop 15in", "Running Shoes"), names())
        wishlist.onOptionsItemSelected(RoboMenuItem(R.id.action_wishlist_sort_price))
        // The price sort is ascending, so the $29.99 speaker leads.
        assertEquals(listOf("Bluetooth Speaker", "Running Shoes", "Laptop 15in"), names())
        wishlist.onOptionsItemSelected(RoboMenuItem(R.id.action_wishlist_sort_store))
        assertEquals(listOf("Bluetooth Speaker", "Laptop 15in", "Running Shoes"), names())
        // The list goes back to the newest-first order before the test looks for the laptop's row
        // on screen.
        wishlist.onOptionsItemSelected(RoboMenuItem(R.id.action_wishlist_sort_recent))

        settle(100)
        // The test takes the wish-list button whose parent row shows "Laptop 15in", so the click
        // removes that product.
        val laptop = findAll(main.window.decorView, ImageView::class.java)
                .first { it.id == R.id.product_save_to_wishlist && (it.parent as View).let { row -> "Laptop 15in" in texts(row) } }
        laptop.performClick()
        // The removal reaches the server: two of the three saved products are left.
        waitFor("the removal") { call { BFRequest(it, "shoppingList", ProductArrayResponse::class) }.results!!.size == 2 }

        // 32 or more products with tied prices: ties compare equal, or the sort may throw.
        val prices = "10100110111001011011001110000101".map { if (it == '1') 50.0 else 10.0 }
        // The adapter's items are replaced with 32 products, ids 0 to 31, priced 50.0 for each '1'
        // and 10.0 for each '0'.
        wishlist.adapter!!.items.apply { clear(); addAll(prices.mapIndexed { i, p -> Product().apply { productId = i; salePrice = p } }) }
        wishlist.onOptionsItemSelected(RoboMenuItem(R.id.action_wishlist_sort_price))
        // The price sort must finish without throwing and leave the prices ascending, as
        // prices.sorted() orders them.
        assertEquals(prices.sorted(), wishlist.adapter!!.items.map { it.salePrice })
    }

    @Test
    fun shareSendsTheProductStoreAndNewsTextsToAChooser() {
        // Share starts a chooser; the shared text is the EXTRA_TEXT of the intent wrapped in its
        // EXTRA_INTENT.
        fun shared(a: Activity): String {
            shadowOf(app).clearNextStartedActivities()
            fragment(a).onOptionsItemSelected(RoboMenuItem(R.id.action_share))
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        }
        val product = productScreen("2")
        waitForText(product, "Bluetooth Speaker")
        // The product text is price, name and "at" store, then a link built from the store slug,
        // the product slug and the id.
        assertEquals("$29.99 Bluetooth Speaker at Acme https://www.shop-deals.example/ad/acme/bluetooth-speaker/2", shared(product))

        val store = launch(BFActivity::class.java, fragmentIntent(StoreFragment::class.java, "store_id" to "2")).get()
        waitForText(store, "Apex Outlet")
        assertEquals("See the Apex Outlet ad scan on Deals: https://www.shop-deals.example/adscan/apex-outlet", shared(store))

        // NewsItemFragment takes its item as a JSON string extra, and its share text uses the
        // item's bfUrl.
        val news = launch(BFActivity::class.java, fragmentIntent(NewsItemFragment::class.java,
                "news_item" to "{\"newsId\":1,\"title\":\"Black Friday ads are in\",\"bfUrl\":\"https://www.shop-deals.example/news/1\"}")).get()
        assertEquals("Read this on Deals: https://www.shop-deals.example/news/1", shared(news))
    }
}
