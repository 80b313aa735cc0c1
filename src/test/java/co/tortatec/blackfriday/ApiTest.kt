/*
 * Tests BFRequest, BFError, image binding through the image loader, CatalogCache and the disk
 * cache against the server that AppTest starts. Failures are collected through an explicit error
 * listener and successes through AppTest.call. Each test then polls the main looper until the
 * answer or the image arrives.
 */
package co.tortatec.blackfriday

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import co.tortatec.blackfriday.android.extensions.bindImageWithSize
import co.tortatec.blackfriday.android.util.CatalogCache
import co.tortatec.blackfriday.api.BFError
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.BFCache
import co.tortatec.blackfriday.api.BFResponse
import co.tortatec.blackfriday.api.CategoryArrayResponse
import co.tortatec.blackfriday.api.CatalogResponse
import co.tortatec.blackfriday.api.Image
import co.tortatec.blackfriday.api.ProductArrayResponse
import co.tortatec.blackfriday.api.StoreObjectResponse
import co.tortatec.blackfriday.api.Suggestion
import co.tortatec.blackfriday.api.SuggestionResultResponse

import com.android.volley.AuthFailureError
import com.android.volley.VolleyError
import com.solvalor.kotlin.android.image.Images

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : AppTest() {

    /**
     * Sends a GET whose answer is ignored and returns the VolleyError it gets. If the request
     * succeeds instead, the test fails at waitFor's timeout.
     */
    private fun failure(path: String): VolleyError {
        var error: VolleyError? = null
        BFRequest(this, path, BFResponse::class).send({ }, { error = it })
        waitFor("the error") { error != null }
        return error!!
    }

    @Test
    fun requestsFillTheirResponsesAndErrorsCarryTheServersMessage() {
        val store = call { BFRequest(it, "store/acme?includePrimaryCatalog=1", StoreObjectResponse::class) }.result!!
        assertEquals("Acme", store.name)
        assertEquals(3, store.primaryCatalog!!.pages!!.size)
        assertEquals(4.0f, store.rating)

        // The payload is built by the Suggestion.Payload type adapter that BFRequest.newGson
        // registers, and here it yields a ProductPayload.
        val suggestion = call { BFRequest(it, "product/autoComplete?q=watch", SuggestionResultResponse::class) }.result!!.suggestions!!.single()
        assertEquals(12, (suggestion.payload as Suggestion.ProductPayload).productId)

        assertEquals("Not found: nowhere", BFError.parseError(failure("store/nowhere"))!!.message)
        assertNull("no body, no message", BFError.parseError(VolleyError()))
    }

    @Test
    fun signedInCallsCarryTheTokenThatSignInHandedBack() {
        // Without a token the shopping list answers with an auth failure. After signIn the stored
        // token lets the same path succeed with an empty list.
        assertTrue(failure("shoppingList") is AuthFailureError)
        signIn()
        assertEquals(0, call { BFRequest(it, "shoppingList", ProductArrayResponse::class) }.results!!.size)
    }

    @Test
    fun boundImagesAreFetchedAtTheirSizeThroughTheImageLoader() {
        val image = Image().apply { url = "http://localhost:8765/blackfriday/product.png" }
        val view = ImageView(app)
        view.layout(0, 0, 100, 100)
        // The bitmap must come back at the requested 40 by 30, not the view's 100 by 100, and the
        // loader caches it under the sized URL.
        view.bindImageWithSize(image, 40, 30)
        waitFor("the image") { (view.drawable as? BitmapDrawable)?.bitmap != null }
        assertEquals(40 to 30, (view.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
        assertTrue(Images.imageLoader.isCached("http://localhost:8765/ai/40x30/product.png", 0, 0))
    }

    @Test
    fun catalogCacheLoadsAPageOnceAndHandsItToEachWaiter() {
        val catalog = call { BFRequest(it, "catalog/3", CatalogResponse::class) }.result!!
        val cache = CatalogCache.init(catalog)
        val got = mutableListOf<String>()
        cache.waitForFile(1) { page, file, _ -> got.add("file ${page.page} ${file.length() > 0}") }
                .waitForPage(1) { page, _ -> got.add("page ${page.products!!.keys}") }
                .waitForBitmap(1) { _, _, bitmap, _ -> got.add("bitmap ${bitmap.width}") }
                .loadPage(1)
        waitFor("the page, its image and its bitmap") { got.size == 3 }
        // The page data is handed on before the file and the bitmap, whatever order the waiters
        // were registered in.
        assertEquals(listOf("page [9]", "file 2 true", "bitmap 300"), got)

        // A page already loaded is handed to a new waiter at once, with no wait.
        cache.waitForPage(1) { page, _ -> got.add("again ${page.page}") }.loadPage(1)
        assertEquals("a loaded page is handed on at once", "again 2", got.last())
        // Page 0 is cancelled right after it is requested, so its waiter is never called. After
        // 300 ms only the single again entry has been added.
        cache.waitForPage(0) { _, _ -> got.add("cancelled") }.loadPage(0)
        cache.cancelPage(0)
        settle(300)
        assertEquals(4, got.size)
    }

    @Test
    fun publicAnswersAreKeptInTheDiskCacheAndSignedInOnesAreNot() {
        val url = "http://localhost:8765/api/categories"
        // Removing the entry first makes the request fetch from the network and store the answer
        // again.
        BFCache.remove("0:$url")
        assertEquals(4, call { BFRequest(it, "categories", CategoryArrayResponse::class) }.results!!.size)
        val kept = BFCache.get("0:$url")!!
        assertTrue(String(kept.data).contains("Electronics"))
        // The soft TTL must lie more than ten seconds ahead, and the hard TTL no earlier than it.
        assertTrue("kept for a while", kept.softTtl > System.currentTimeMillis() + 10000 && kept.ttl >= kept.softTtl)

        signIn()
        call { BFRequest(it, "shoppingList", ProductArrayResponse::class) }
        assertNull(BFCache.get("0:http://localhost:8765/api/shoppingList"))
    }
}
