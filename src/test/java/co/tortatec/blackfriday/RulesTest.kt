/*
 * Rules of the models and helpers are tested here directly, without opening a screen: picking a
 * tap area on a page, attaching products and their price rules, sized image URLs, disk cache keys,
 * paging, request bodies and the auth header, suggestion payload types, intent strings, text
 * colours, reading files, decoding bitmaps and sign-in callbacks. Each test builds its objects by
 * hand, and the crop and product helpers set just the fields the rules read.
 */
package co.tortatec.blackfriday

import android.content.Intent
import android.graphics.PointF
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import co.tortatec.blackfriday.android.fragments.LoginFragment
import co.tortatec.blackfriday.android.util.BFScrollThresholdDetector
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.BFResponse
import co.tortatec.blackfriday.api.CatalogPage
import co.tortatec.blackfriday.api.Crop
import co.tortatec.blackfriday.api.Image
import co.tortatec.blackfriday.api.Product
import co.tortatec.blackfriday.api.Suggestion

import com.android.volley.Request
import com.solvalor.kotlin.android.DiskLruCacheUtil
import com.solvalor.kotlin.android.bitmap.BitmapDecoder
import com.solvalor.kotlin.android.extensions.bindTextColor
import com.solvalor.kotlin.android.helper.Helper
import com.solvalor.lib.android.io.StreamUtil

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {

    /**
     * The vararg ints become the crop's products array of product ids.
     */
    private fun crop(id: Int, coordinates: String, vararg products: Int) = Crop().apply {
        cropId = id
        this.coordinates = coordinates
        this.products = products.toTypedArray()
    }

    private fun product(id: Int, price: Double?) = Product().apply { productId = id; salePrice = price }

    @Test
    fun aTapPicksTheCropWhoseCenterIsNearestAndItsProducts() {
        val page = CatalogPage().apply {
            crops = mapOf(1 to crop(1, "0,0,100,100", 1), 2 to crop(2, "50,50,150,150", 2, 3, 9))
            products = mapOf(1 to product(1, 5.0), 2 to product(2, 9999.99), 3 to product(3, 20.0))
        }
        // (40,40) lies inside crop 1 alone.
        assertEquals(1, page.findClosestCrop(PointF(40f, 40f))!!.cropId)
        // (90,90) is inside both crops. Crop 1's center (50,50) is about 56.6 away and crop 2's
        // center (100,100) about 14.1, so crop 2 is picked.
        assertEquals("overlap: the nearer center wins", 2, page.findClosestCrop(PointF(90f, 90f))!!.cropId)
        // (150,150) is crop 2's far corner, so the bounds include their edges.
        assertEquals("an edge counts as inside", 2, page.findClosestCrop(PointF(150f, 150f))!!.cropId)
        // x = 151 is past every crop's right edge, so no crop is found.
        assertNull(page.findClosestCrop(PointF(151f, 10f)))
        assertNull("a crop with no products has no first one", page.getFirstProduct(crop(3, "0,0,1,1")))

        // attachProducts fills fullProducts by looking up each id in the page's products map.
        val one = page.crops!![1]!!.also { page.attachProducts(it) }
        assertEquals(listOf(1), one.fullProducts!!.map { it.productId })
        val missing = page.crops!![2]!!.also { page.attachProducts(it) }
        // Crop 2 lists id 9, which the page lacks, and every entry then comes back a placeholder,
        // even ids 2 and 3 that exist.
        assertTrue("a missing product leaves placeholders", missing.fullProducts!!.all { it.productId == null })

        val multi = Crop().apply { fullProducts = arrayOf(product(2, 9999.99), product(3, 20.0), product(4, 20.0)) }
        // 9999.99 counts as no price, and 3 and 4 tie at 20.0, so the first of them, 3, is
        // returned.
        assertEquals("9999.99 is no price, ties keep the first", 3, multi.maxPriceProduct!!.productId)
        // No price gives an empty string, and real prices get a dollar sign and two decimals: 12.5
        // becomes "$12.50".
        assertEquals("", product(2, 9999.99).formattedSalePrice)
        assertEquals("$12.50", product(5, 12.5).formattedSalePrice)
    }

    @Test
    fun imageUrlsAskTheImageServerForTheViewsSize() {
        // The size goes in as /ai/WxH right after the host, and a /blackfriday segment is dropped.
        // A width of 4000 is capped at 2560.
        assertEquals("http://localhost:8765/ai/300x200/pages/a.png",
                Image().apply { url = "http://localhost:8765/blackfriday/pages/a.png" }.urlWithSize(300, 200))
        assertEquals("https://img.example/ai/2560x100/x.png", Image().apply { url = "https://img.example/x.png" }.urlWithSize(4000, 100))
    }

    @Test
    fun cacheKeysStayApartForVolleysKeyForms() {
        // The keys use the two forms the cache sees, a method prefix with the URL, and size marks
        // with an image URL; keys that differ only in a query or a size must stay apart. Each key
        // must also match DiskLruCache's rule: lowercase letters, digits, _ or -, up to 120 of
        // them.
        val keys = listOf("0:http://localhost:8765/api/news", "0:http://localhost:8765/api/news?page=2",
                "#W0#H0#S7http://localhost:8765/ai/40x30/a.png", "#W0#H0#S7http://localhost:8765/ai/80x60/a.png").map { DiskLruCacheUtil.safeKey(it) }
        assertEquals(keys.size, keys.toSet().size)
        keys.forEach { assertTrue(it, it.matches(Regex("[a-z0-9_-]{1,120}"))) }
    }

    @Test
    fun pagingAsksForTheNextPageUntilAShortPageComes() {
        val list = ListView(app)
        val adapter = ArrayAdapter<Int>(app, android.R.layout.simple_list_item_1)
        val asked = mutableListOf<Int>()
        // Two items per page. The loader adds the items of [1, 2, 3] not yet loaded, at most two
        // at a time, and reports how many it added. start asks for page 1 and gets [1, 2]. A
        // scroll showing items 0 and 1 of 2 reaches the end and asks for page 2, which gets [3].
        // One item is fewer than two, so hasMore turns false and the next scroll asks for nothing.
        val detector = BFScrollThresholdDetector(list, adapter, 2) { d, loaded ->
            asked.add(d.nextPageNum)
            val page = listOf(1, 2, 3).drop(adapter.count).take(d.numPerPage)
            adapter.addAll(page)
            loaded(page.size)
        }
        detector.start()
        assertEquals(listOf(1), asked)
        detector.onScroll(list, 0, 2, adapter.count)
        assertEquals(listOf(1, 2), asked)
        detector.onScroll(list, 1, 2, adapter.count)
        assertFalse("the short second page ends it", detector.hasMore)
        assertEquals(listOf(1, 2), asked)
    }

    @Test
    fun requestsCarryTheTokenOnlyWhenSignedInAndEncodeTheirForms() {
        val form = BFRequest(this, "login", mapOf("email" to "a b@example.com", "password" to "1&2"), BFResponse::class)
        // Form values are URL-encoded: the space becomes +, @ becomes %40 and & becomes %26.
        assertEquals("email=a+b%40example.com&password=1%262", String(form.body!!))
        // A null value is sent as an empty one, and an empty map gives an empty body.
        assertEquals("email=&source=Android", String(BFRequest(this, "account", mapOf("email" to null, "source" to "Android"), BFResponse::class).body!!))
        assertEquals("", String(BFRequest(this, "account", mapOf(), BFResponse::class).body!!))
        assertNull("a POST with no body", BFRequest(this, Request.Method.POST, "account", BFResponse::class).body)
        assertFalse(form.headers.containsKey(BFRequest.AUTH_HEADER))
        // authToken is shared by every request built after it is set, so only the later request
        // carries the header.
        BFRequest.authToken = "t0ken"
        assertEquals("t0ken", BFRequest(this, "shoppingList", BFResponse::class).headers[BFRequest.AUTH_HEADER])
    }

    @Test
    fun suggestionPayloadsTakeTheirTypeFromTheirKey() {
        // Suggestion payloads are typed by the key they hold: storeId makes a store. A key with no
        // type of its own, such as newsId, leaves the base Payload.
        val gson = BFRequest(this, "product/autoComplete", BFResponse::class).newGson()
        val store = gson.fromJson("""{"text":"Acme","payload":{"storeId":1}}""", Suggestion::class.java)
        assertEquals(1, store.store!!.storeId)
        assertNull("a store is no product", store.product)
        val other = gson.fromJson("""{"text":"News","payload":{"newsId":1}}""", Suggestion::class.java)
        assertEquals(Suggestion.Payload::class.java, other.payload!!.javaClass)
    }

    @Test
    fun intentStringsReadBackRawAndAnyTextViewTakesATextColour() {
        // Quotes, commas and & come back exactly as they were put in.
        val intent = Helper.putIntentKey(Intent(), "q", "tv, 55\" & more")
        assertEquals("tv, 55\" & more", Helper.getIntentKey(intent, "q", String::class.java))

        val text = TextView(app).apply { id = 1 }
        // bindTextColor finds the child by id, and id 2, which no child has, causes no error.
        FrameLayout(app).apply { addView(text) }.run {
            bindTextColor(1, R.color.rocket_reg)
            bindTextColor(2, R.color.rocket_reg)
        }
        assertEquals(app.resources.getColor(R.color.rocket_reg), text.currentTextColor)
    }

    @Test
    fun filesReadAsWholeTextAndDecodeBeforeTheirViewIsLaidOut() {
        val file = File(app.cacheDir, "text.txt")
        // Each "é" is two bytes in UTF-8, so the file is 10,001 bytes, and its multibyte
        // characters must read back intact.
        val text = "a" + "é".repeat(5000)
        file.writeText(text)
        assertEquals(text, StreamUtil.readString(file))

        // The new view has no size yet, so decodeSafe doesn't scale the image down and returns its
        // full width of 80.
        val bitmap = BitmapDecoder.decodeSafe(File("stubs/apiserver/images/product.png"), ImageView(app))
        assertEquals("a view of no size yet gets the whole image", 80, bitmap!!.width)
    }

    @Test
    fun signInCallbacksRunOnceOnTheNextSignIn() {
        val ran = mutableListOf<String>()
        // Callbacks are kept by name. Unregistering "b" drops it, and "a" runs on the first
        // sign-in only, not on the second.
        LoginFragment.registerCallback("a") { ran.add("a") }
        LoginFragment.registerCallback("b") { ran.add("b") }
        LoginFragment.unregisterCallback("b")
        LoginFragment().loginSuccess()
        LoginFragment().loginSuccess()
        assertEquals(listOf("a"), ran)
    }
}
