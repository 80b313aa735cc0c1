/*
 * Stores search criteria in a Bundle taken from the intent's "query" extra or newly made, reads
 * and writes them through bundle-backed properties, and turns them into relative search and
 * autocomplete URLs and a page title.
 */
package co.tortatec.blackfriday.android.util

import android.content.Intent
import android.os.Bundle

import co.tortatec.blackfriday.api.Category

import com.solvalor.kotlin.android.delegates.BundleDelegate

import java.net.URLEncoder

class SearchParams(intent: Intent? = null)
{
    companion object
    {
        fun encode(str: Any?) = URLEncoder.encode(str?.toString() ?: "", "UTF8")
    }

    val bundle = intent?.getBundleExtra("query") ?: Bundle()

    var category by BundleDelegate(bundle, Category::class)
    var query by BundleDelegate(bundle, String::class)
    var type by BundleDelegate(bundle, String::class, "product")

    val url: String
        get()
        {
            val builder = StringBuilder("$type/search?")

            // Each present parameter is appended; with query "tv", type "product" and no category
            // the result is "product/search?q=tv&".
            if (query != null) builder.append("q=${encode(query)}&")
            if (category != null) builder.append("categoryIds=${encode(category?.categoryId)}")

            return builder.toString()
        }

    val suggestUrl: String get() = suggestUrlWithType(type)

    fun suggestUrlWithType(type: String?): String
    {
        val builder = StringBuilder("$type/autoComplete?")

        if (query != null) builder.append("q=${encode(query)}&")
        return builder.toString()
    }

    /**
     * A query takes precedence over the category name as the title.
     */
    val pageTitle: CharSequence? get() = query ?: category?.name
}
