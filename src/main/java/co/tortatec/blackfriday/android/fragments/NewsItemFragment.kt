/*
 * Shows a news item in the inherited web view, reading the item kept in the activity intent under
 * "news_item" for the page URL, browser URL and share data. When a positive "news_id" is given, it
 * fetches the item, writes it back into the intent and reloads, so the URL getters pick up the
 * fetched item.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.News
import co.tortatec.blackfriday.api.NewsObjectResponse
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.helper.Helper

class NewsItemFragment : WebViewFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A passed-in item sets share data and logs a view right away, before any fetch.
        val news = helper.getIntentKey<News>("news_item")
        if (news != null) {
            // default share to the one in the news object itself
            this.shareable = news.share

            // track cleverTap event for this news item
            news.sendCleverTap("News viewed")
        }

        val newsIdStr = helper.getIntentKey("news_id")
        // A missing id becomes 0, which skips the fetch.
        val newsId = newsIdStr?.toInt() ?: 0
        if (newsId > 0) {
            val request = BFRequest(this, "news/${newsId}", NewsObjectResponse::class)
            // The result is stored in the intent because both URL getters read it from there;
            // reload then shows it.
            request.send({ resp ->
                Helper.putIntentKey(activity!!.intent, "news_item", resp.result)
                // The fetched item supplies sharing and tracking, as one passed in does.
                resp.result?.let {
                    this.shareable = it.share
                    it.sendCleverTap("News viewed")
                }

                reload()
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater?.inflate(R.menu.menu_share, menu)
    }

    /**
     * Returns null when no item is stored in the intent.
     */
    override fun getWebviewUrl(): String? {
        val news = helper.getIntentKey<News>("news_item")
        log.i("news = $news")
        return news?.appUrl
    }

    override fun getBrowserUrl(): String? {
        val news = helper.getIntentKey<News>("news_item")
        log.i("news = $news")
        return news?.bfUrl
    }
}
