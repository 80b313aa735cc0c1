/*
 * Checks WebViewFragment hosted in BFActivity: which headers a page load carries, how tapped links
 * are routed, and what the toolbar buttons call. webPage opens the screen for one URL. Each result
 * is read either from Robolectric's WebView shadow (last loaded URL and headers, and counts of
 * back, forward and reload calls) or from the queue of started activities.
 */
package co.tortatec.blackfriday

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebView

import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.fragments.NewsItemFragment
import co.tortatec.blackfriday.android.fragments.WebViewFragment
import co.tortatec.blackfriday.api.BFRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewTest : AppTest() {

    private fun webPage(url: String) = launch(BFActivity::class.java, fragmentIntent(WebViewFragment::class.java, "webview_url" to url)).get()

    @Test
    fun appPagesGetTheAppHeadersAndLinksGoThroughTheRouter() {
        // Signing in first gives BFRequest.authToken a value, which the page load must then send
        // as X-Auth-Token.
        signIn()
        val page = webPage("https://www.deals-app.example/app/info/faq")
        val webview = page.findViewById<WebView>(R.id.news_item_webview)
        assertEquals("https://www.deals-app.example/app/info/faq", shadowOf(webview).lastLoadedUrl)
        // An https page on the app's own site is loaded with exactly two extra headers: the
        // current token and X-Is-App set to "1".
        assertEquals(mapOf("X-Auth-Token" to BFRequest.authToken, "X-Is-App" to "1"), shadowOf(webview).lastAdditionalHttpHeaders)
        val fragment = (page as FragmentActivity).supportFragmentManager.findFragmentByTag(BFActivity.SINGLE_FRAGMENT_TAG) as WebViewFragment
        // For the same address over plain http, getHeadersFromUrl gives an empty map, so the token
        // is sent only over https.
        assertEquals("no token over plain http", mapOf<String, String>(), fragment.getHeadersFromUrl("http://www.deals-app.example/app/info/faq"))

        launch(MainActivity::class.java)
        // Clearing the queue makes nextStartedActivity below return the screen the news link
        // started.
        shadowOf(app).clearNextStartedActivities()
        val client = shadowOf(webview).webViewClient
        // A news link on the shop site is taken over by the app (the call returns true) and opens
        // NewsItemFragment with news id "2" from the path.
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://www.shop-deals.example/news/2"))
        shadowOf(app).nextStartedActivity.let {
            assertEquals(NewsItemFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("2", it.getStringExtra("news_id"))
        }
        // A link to another site also returns true, but the client loads it itself in the same
        // WebView. The empty header map shows the app headers are left off outside the app's
        // domain.
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://acme.example/deals"))
        assertEquals("https://acme.example/deals", shadowOf(webview).lastLoadedUrl)
        assertEquals("no app headers off the app's domain", mapOf<String, String>(), shadowOf(webview).lastAdditionalHttpHeaders)
    }

    @Test
    fun backForwardRefreshAndOpenInBrowser() {
        val page = webPage("https://acme.example/deals")
        val webview = page.findViewById<WebView>(R.id.news_item_webview)
        // The page history as a browsing WebView keeps it.
        shadowOf(webview).pushEntryToHistory("https://acme.example/deals")
        shadowOf(webview).pushEntryToHistory("https://acme.example/deals/tv")

        // Each toolbar button makes exactly one call on the WebView: back, forward and reload.
        page.findViewById<View>(R.id.news_item_back_button).performClick()
        assertEquals(1, shadowOf(webview).goBackInvocations)
        page.findViewById<View>(R.id.news_item_forward_button).performClick()
        assertEquals(1, shadowOf(webview).goForwardInvocations)
        page.findViewById<View>(R.id.news_item_refresh_button).performClick()
        assertEquals(1, shadowOf(webview).reloadInvocations)

        shadowOf(app).clearNextStartedActivities()
        // The browser button hands the page to another app with ACTION_VIEW. Only the start of the
        // data is checked, so anything appended after the address still passes.
        page.findViewById<View>(R.id.news_item_browser_button).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.dataString!!.startsWith("https://acme.example/deals"))
        }
    }
}
