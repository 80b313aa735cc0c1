/*
 * Shows an Ad's external URL in the inherited web view.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle

import co.tortatec.blackfriday.api.Ad

import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.helper.Helper

class AdFragment: WebViewFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val ad = helper.getIntentKey("ad", Ad::class)
        // Written before super runs so WebViewFragment's setup finds it; a null intent throws
        // here.
        Helper.putIntentKey(helper.intent!!, "webview_url", ad?.externalUrl)

        super.onActivityCreated(savedInstanceState)
    }

}
