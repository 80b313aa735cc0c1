/*
 * Shows stores as rows of up to three images under sticky one-character headers, with a block of
 * featured stores first, narrowed by a search box in the options menu. onActivityCreated fetches
 * the featured stores and, inside that callback, the full list, then builds StoresAdapter from
 * both arrays and attaches it to the list. The adapter sorts the full list once when built, then
 * applyFilter rebuilds its rows using the current query. Every query change or submit calls
 * applyFilter again, and the query is read back from the SearchView each time a store is tested.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.extensions.bindImageWithSize
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Store
import co.tortatec.blackfriday.api.StoreArrayResponse
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.invisible
import com.solvalor.kotlin.android.extensions.show
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView
import java.util.Arrays

class StoresFragment : BFFragment(), SearchView.OnQueryTextListener {
    var mListView: StickyListHeadersListView? = null
    var adapter: StoresAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout's root must itself be a StickyListHeadersListView, or this cast throws.
        mListView = inflater.inflate(R.layout.fragment_stores, null, false) as StickyListHeadersListView
        return mListView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        cleverTap?.pushEvent("Stores viewed")
        // The second request is sent only after the first returns, so the adapter is built once
        // with both arrays; until then the list has no adapter and shows nothing.
        BFRequest(this, "store/search?level=5&limit=9&order=featured%20ASC&Catalog.includeImage=1", StoreArrayResponse::class).send {
            val topStores = it.results
            BFRequest(this, "stores?includePrimaryCatalog=0&Store.includeContent=0", StoreArrayResponse::class).send {
                adapter = StoresAdapter(topStores, it.results)
                mListView?.setAdapter(adapter)
            }
        }
    }

    protected var searchView: SearchView? = null
        set(value) {
            field = value
            value?.setQuery(searchQuery, false)
        }

    /**
     * There is no backing field: the query exists only in the SearchView, and reads as empty while
     * no view is set.
     */
    protected var searchQuery: CharSequence
        get() = searchView?.query ?: ""
        set(value) {
            searchView?.setQuery(value, false)
        }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_tab_stores, menu)
        searchView = menu?.findItem(R.id.action_filter_stores)?.actionView as SearchView?
        searchView?.queryHint = getString(R.string.filter_stores)
        searchView?.setOnQueryTextListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Returning true consumes the tap; the SearchView set as this item's action view
            // handles the input.
            R.id.action_filter_stores -> {
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        adapter?.applyFilter()
        // Returning false leaves the SearchView's default handling in place; each call rebuilds
        // every row from scratch.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        adapter?.applyFilter()
        return false
    }

    inner class StoresAdapter(private val topStores: Array<Store>?, private val allStores: Array<Store>?) : BaseAdapter(),
            StickyListHeadersAdapter {
        /**
         * The list instance is kept for the adapter's lifetime; applyFilter refills it rather than
         * replacing it.
         */
        var results: MutableList<Row> = mutableListOf()
        val inflater: LayoutInflater = LayoutInflater.from(BaseApplication.instance)

        /**
         * A headerId of zero means the header is taken from the row's first store.
         */
        inner class Row(private var headerId: Char = 0.toChar()) {
            val stores: MutableList<Store> = mutableListOf()

            // A row closes at three stores, or when the next store's uppercased first letter
            // differs from the last store held. With "Apple" and "Avon" held, "Best" starts a new
            // row.
            fun isFull(store: Store): Boolean {
                if (stores.size >= 3) {
                    return true
                }
                if (stores.size > 0) {
                    val lastHeader = stores.last().name?.get(0)?.uppercaseChar()
                    val storeHeader = store.name?.get(0)?.uppercaseChar()
                    if (lastHeader != storeHeader)
                        return true
                }
                return false
            }

            val hasThree: Boolean
                get() = stores.size >= 3

            // addStore only keeps matching stores, so this is true exactly when the row holds at
            // least one store.
            val hasAny: Boolean
                get() = stores.any { filter(it) }

            fun setHeaderId(headerId: Char) {
                this.headerId = headerId
            }

            // Rows are only published when hasAny is true, so stores[0] exists here. A null name
            // yields '[', and a digit-led name such as "7-Eleven" yields '#'.
            fun getHeaderId(): Char {
                if (headerId > 0.toChar()) {
                    return headerId
                }
                val c = stores[0].name?.get(0) ?: '['
                val result = c.uppercaseChar()
                return if (result.isDigit()) '#' else result
            }

            // Stores that fail the query are dropped, so rows hold only matches.
            fun addStore(store: Store): Row {
                if (filter(store)) {
                    stores.add(store)
                }
                return this
            }

            // Matching is a case-insensitive substring test; a store with a null name matches only
            // an empty query.
            fun filter(store: Store): Boolean {
                val query = this@StoresFragment.searchQuery
                if (query.isEmpty())
                    return true
                return store.name?.contains(query, true) ?: return false
            }
        }

        /**
         * Sorts allStores in place. A null name sorts as an empty one. The "ZZZZZZ" prefix places
         * digit-led names after lettered ones, ignoring case.
         */
        init {
            // Names starting with a digit are sorted after the lettered ones
            Arrays.sort(allStores, Comparator<Store> { s1, s2 ->
                var str1 = s1.name
                if (str1?.get(0)?.isDigit() ?: false) {
                    str1 = "ZZZZZZ" + s1.name
                }
                var str2 = s2.name
                if (str2?.get(0)?.isDigit() ?: false) {
                    str2 = "ZZZZZZ" + s2.name
                }
                (str1 ?: "").compareTo(str2 ?: "", true)
            })

            // Rows are built at construction, so the adapter has content as soon as it is
            // attached.
            applyFilter()
        }

        fun applyFilter() {
            var newResults = mutableListOf<Row>()

            // All featured rows share one fixed header character, so they group under a single
            // sticky header.
            var row = Row('\u2605')
            topStores?.forEach { store ->
                if (row.hasThree) {
                    if (row.hasAny)
                        newResults.add(row)
                    row = Row('\u2605')
                }
                row.addStore(store)
            }
            if (row.hasAny)
                newResults.add(row)

            // Rows for the full list get their header from their first store.
            row = Row()
            allStores?.forEach { store ->
                if (row.isFull(store)) {
                    if (row.hasAny)
                        newResults.add(row)
                    row = Row()
                }
                row.addStore(store)
            }
            if (row.hasAny)
                newResults.add(row)

            // The new rows are built in a separate list first, so the shared list changes only in
            // this final step.
            results.clear()
            results.addAll(newResults)
            notifyDataSetChanged()
        }

        fun getHeaderName(position: Int): Char? {
            return (getItem(position) as Row?)?.getHeaderId()
        }

        override fun getCount(): Int {
            return results.size
        }

        override fun getItem(position: Int): Any? {
            return results[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getHeaderId(position: Int): Long {
            // The header id is the header character's code, so adjacent rows starting with the
            // same letter share one sticky header; a missing header maps to 0.
            return getHeaderName(position)?.code?.toLong() ?: 0
        }

        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: inflater.inflate(R.layout.listitem_store_header, parent, false)
            view.bindText(R.id.alpha_char, getHeaderName(position).toString())
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val rowView = convertView ?: inflater.inflate(R.layout.listitem_store, parent, false)
            val row = getItem(position) as Row

            // Each row view has three fixed slots. Unused ones are made invisible and have their
            // tag and listener cleared, so a recycled view cannot open a store from an earlier
            // row.
            listOf(R.id.first, R.id.second, R.id.third).forEachIndexed { index, id ->
                val v = rowView.findViewById<View>(id)
                if (index < row.stores.size) {
                    val store = row.stores[index]
                    v.tag = store
                    // The listener reads the tag when the slot is clicked, so a recycled view
                    // opens the store it currently shows.
                    v.setOnClickListener { startFragment(StoreFragment::class, "store", it.tag) }
                    v.bindImageWithSize(store.image)
                    v.show()
                } else {
                    v.tag = null
                    v.setOnClickListener(null)
                    v.invisible()
                }
            }

            return rowView
        }
    }
}
