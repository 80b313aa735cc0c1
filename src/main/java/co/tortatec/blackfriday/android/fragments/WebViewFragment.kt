/*
 * Shows a web page in an embedded WebView and gives the app's router the first chance at any link
 * tapped inside it. onActivityCreated does the setup in order: it finds the WebView, turns on
 * JavaScript and DOM storage, installs a client that routes links and shows or hides the loader,
 * wires the browser, refresh, back and forward buttons, and then calls reload to load the intent's
 * webview_url. Each load made by this code asks getHeadersFromUrl for its headers. onBackPressed
 * steps back through page history before letting the press leave.
 */
package co.tortatec.blackfriday.android.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.android.util.Router
import co.tortatec.blackfriday.api.BFRequest

import com.solvalor.kotlin.android.extensions.findViewById
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.log

open class WebViewFragment : BFFragment() {

    var webview: WebView? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_news_item, container, false)
        return view
    }

    open fun getWebviewUrl(): String? {
        return helper.getIntentKey("webview_url")
    }

    open fun getBrowserUrl(): String? {
        // Prefers the page on screen, so the external browser opens where the user has navigated.
        // It falls back to browser_url and then webview_url, and can still be null.
        return webview?.url ?: helper.getIntentKey("browser_url") ?: getWebviewUrl()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // webview stays null until this line. Every later use is null-safe, so calling reload
        // before this point does nothing.
        webview = findViewById(R.id.news_item_webview) as WebView?
        webview?.settings?.javaScriptEnabled = true
        webview?.settings?.domStorageEnabled = true
        webview?.webViewClient = object : WebViewClient() {

            // Returning true stops the WebView from loading the URL itself. Only when the router's
            // run returns false is the URL loaded here, with headers worked out for that URL. If
            // activity is null, nothing loads.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                activity?.apply {
                    if (!Router(this as BFActivity, Uri.parse(url)).run()) {
                        view.loadUrl(url, getHeadersFromUrl(url))
                    }
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showLoader()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hideLoader()
            }
        }

        findViewById(R.id.news_item_browser_button)?.apply {
            setOnClickListener {
                helper.openBrowser(getBrowserUrl())
            }
        }

        findViewById(R.id.news_item_refresh_button)?.apply {
            setOnClickListener {
                webview?.reload()
            }
        }

        findViewById(R.id.news_item_back_button)?.apply {
            setOnClickListener {
                if (webview?.canGoBack() == true) {
                    webview?.goBack()
                }
            }
        }

        findViewById(R.id.news_item_forward_button)?.apply {
            setOnClickListener {
                if (webview?.canGoForward() == true) {
                    webview?.goForward()
                }
            }
        }

        // Runs after the client is set, so the first load also shows and hides the loader.
        reload()
    }

    fun reload() {
        // Does nothing when the intent has no webview_url key.
        getWebviewUrl()?.also { url ->
            log.i("loading=$url")
            val headers = getHeadersFromUrl(url)
            webview?.loadUrl(url, headers)
        }
    }

    /**
     * Returns false after stepping back in page history, and true when there is no history left.
     */
    override fun onBackPressed(): Boolean {
        if (webview?.canGoBack() == true) {
            webview?.goBack()
            return false
        }
        return true
    }

    // App auth headers are only attached to https URLs of the app's own site
    fun getHeadersFromUrl(url: String?): Map<String, String> {
        val headers = url?.let {
            // A plain-http URL gives no host here, so the token never goes out unencrypted.
            val host = Uri.parse(url).takeIf { it.scheme.equals("https", true) }?.host
            // Host matching ignores case. A subdomain matches because of the leading dot, while a
            // host that only ends in the same letters without that dot does not.
            if (host != null && (host.equals("deals-app.example", true) ||
                            host.endsWith(".deals-app.example", true))) {
                mapOf(
                        BFRequest.AUTH_HEADER to BFSettings.authToken,
                        "X-Is-App" to "1"
                )
            } else {
                null
            }
        }
        return headers ?: mapOf()
    }
}
