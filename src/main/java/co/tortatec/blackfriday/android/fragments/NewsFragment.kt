/*
 * Lists news items and opens one when it is tapped. onCreateView inflates a ListView that is the
 * fragment's whole view. onActivityCreated fetches the news path, and once the answer arrives it
 * installs a NewsAdapter and a click listener over the same array, so a list position is also the
 * array index. openNews starts a BFActivity that hosts NewsItemFragment, passing the item as an
 * extra.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.extensions.bindImageWithSize
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.News
import co.tortatec.blackfriday.api.NewsArrayResponse

import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.helper

/**
 * The Home tab: the news list. Tapping an item opens it in NewsItemFragment.
 */
class NewsFragment : BFFragment() {
    var list: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        list = inflater.inflate(R.layout.fragment_news, container, false) as ListView
        return list
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing results array becomes an empty one, so the list shows nothing instead of
        // failing.
        BFRequest(this, "news", NewsArrayResponse::class).send { resp ->
            val news = resp.results ?: arrayOf()
            list?.adapter = NewsAdapter(news)
            list?.setOnItemClickListener { _, _, position, _ -> openNews(news[position]) }
        }
    }

    fun openNews(news: News) {
        val intent = helper.newIntent(BFActivity::class.java, NewsItemFragment::class.java, BFActivity.INTENT_FRAGMENT_CLASS, "news_item", news)
        // The id goes as a string, and a null newsId puts a null extra.
        intent.putExtra("news_id", news.newsId?.toString())
        startActivity(intent)
    }

    inner class NewsAdapter(val news: Array<News>) : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses the recycled row when the list passes one and inflates a new row otherwise.
            val view = convertView ?: layoutInflater.inflate(R.layout.listitem_news, parent, false)
            val item = news[position]
            view.bindImageWithSize(R.id.news_image, item.image)
            view.bindText(R.id.news_title, item.title)
            view.bindText(R.id.news_tldr, item.tldr)
            return view
        }

        override fun getCount() = news.size

        override fun getItem(position: Int): Any = news[position]

        /**
         * Every item without an id reports 0, so ids need not be unique.
         */
        override fun getItemId(position: Int): Long = news[position].newsId?.toLong() ?: 0
    }
}
