/*
 * Shows a grid of products that match the search parameters carried by the hosting activity's
 * intent, and loads them page by page. onCreateView builds the grid, a click handler that opens
 * the tapped product, and a loading footer. onActivityCreated reads the parameters, pushes an
 * analytics event, then calls runSearch. runSearch installs a fresh adapter and starts a scroll
 * detector whose callback requests each page and appends it, sharing the adapter, footer and
 * empty-results view with those handlers.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFSearchFragment
import co.tortatec.blackfriday.android.util.BFScrollThresholdDetector
import co.tortatec.blackfriday.android.util.MutableListAdapter
import co.tortatec.blackfriday.android.util.ProductsGridAdapter
import co.tortatec.blackfriday.android.util.SearchParams
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Product
import co.tortatec.blackfriday.api.SearchResultsResponse

import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.show

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

class SearchFragment : BFSearchFragment() {
    /**
     * Replaced on every runSearch; the request callback reads its count and appends to whichever
     * adapter is current.
     */
    var adapter: MutableListAdapter<Product>? = null
    var inflater: LayoutInflater? = null
    var grid: GridViewWithHeaderAndFooter? = null
    var footerLoader: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        grid = view.findViewById(R.id.categories)

        // The item at position i of the grid's adapter is handed to ProductFragment under the
        // "product" key.
        grid?.setOnItemClickListener { av, view, i, l ->
            startFragment(ProductFragment::class, "product", av.adapter.getItem(i))
        }

        // Added as a non-selectable footer and hidden once the detector reports no more pages.
        footerLoader = inflateListFooterLoader(inflater, container)
        grid?.addFooterView(footerLoader, null, false)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val params = SearchParams(helper.intent)

        // A category search sends a category event with its name; any other search pushes a plain
        // search event.
        if (params.category != null) {
            params.category?.sendCleverTap("Category viewed", hashMapOf("Category Name" to params.category?.name))
        }
        else {
            cleverTap?.pushEvent("Search viewed")
        }

        runSearch(params)
    }

    fun runSearch(query: SearchParams) {
        // The previous adapter is emptied before a new one takes its place.
        adapter?.clear()
        adapter = ProductsGridAdapter(activity!!)
        grid?.setAdapter(adapter)
        // Requests the next page of results each time the grid scrolls near its end
        BFScrollThresholdDetector(grid!!, adapter!!, 10, { d, callback ->
            noResultsView?.hide()

            // The page and limit are appended with "&", so query.url must already contain a query
            // string; with nextPageNum 3 and numPerPage 20 the suffix is "&page=3&limit=20".
            BFRequest(this, query.url + "&page=" + d.nextPageNum + "&limit=" + d.numPerPage, SearchResultsResponse::class).send { resp ->
                // Only a search with nothing at all, on this page or an earlier one, shows it.
                if ((resp.result?.products?.size ?: 0) == 0 && (adapter?.count ?: 0) == 0) {
                    noResultsView?.show()
                }
                if (!d.hasMore) {
                    footerLoader?.hide()
                }
                resp.result?.sendCleverTap("Search Results viewed", query.query, d.nextPageNum - 1)
                adapter?.addAll(resp.result?.products?.toMutableList())
                // Passes this page's product count, or null when the response has no result, back
                // to the detector.
                callback(resp.result?.products?.size)
            }
        }).start()
    }
}
