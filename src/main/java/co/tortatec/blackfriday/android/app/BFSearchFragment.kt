/*
 * Wires an app-bar SearchView into a fragment so that each keystroke fetches product and store
 * suggestions and each submit runs or opens a full search. The SearchView is found in
 * onCreateOptionsMenu, and searchQuery, suggestionAdapter and submit all go through it, so they do
 * nothing before then. SearchParams, built in onCreate from the intent, is the shared state:
 * onQueryTextChange writes the query into it, suggestion callbacks compare against it to drop late
 * answers, and submit passes its bundle on. Suggestions sit in a cursor-backed adapter of header
 * and item rows, and clicking an item opens a product or store screen by its payload id.
 */
package co.tortatec.blackfriday.android.app

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.support.v4.widget.CursorAdapter
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.android.fragments.SearchFragment
import co.tortatec.blackfriday.android.fragments.StoreFragment
import co.tortatec.blackfriday.android.util.SearchParams
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Suggestion
import co.tortatec.blackfriday.api.SuggestionResult
import co.tortatec.blackfriday.api.SuggestionResultResponse

import com.solvalor.kotlin.android.MatrixCursor
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.log

/**
 * A search fragment presents search to the user.  Searching occurs in two phases,
 * 1. Presenting remote results as suggestions, sent in the background with every keypress
 * 2. Sending the full user query on submit
 *
 */
open class BFSearchFragment : BFFragment(), SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {


    /**
     * Set in onViewCreated from the inflated layout; null before that or if the layout has no view
     * with that id.
     */
    var noResultsView: View? = null
        protected set
    // track the current search params
    var searchParams: SearchParams? = null
    /**
     * The current Search view
     */
    private var searchView: SearchView? = null
    /*
     * Getter for searchQuery
     */
    var searchQuery: CharSequence
        get()  {
            // Falls back to an empty query while no SearchView has been found yet.
            return searchView?.query ?: ""
        }
        set(sq)  {
            // Passing false only changes the text; it does not fire onQueryTextSubmit.
            searchView?.setQuery(sq, false)
        }

    // The suggestion adapter for the current fragment
    var suggestionAdapter: SuggestionAdapter?
        get() {
            // Null until the menu has been created and an adapter has been set on the SearchView.
            return searchView?.suggestionsAdapter as SuggestionAdapter?
        }
        set(sa)  {
            searchView?.setSuggestionsAdapter(sa)
        }

    /**
     * Passing true submits, which calls onQueryTextSubmit through the listener registered in
     * onCreateOptionsMenu.
     */
    fun submit(query: String)   {
        searchView?.setQuery(query,true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noResultsView = view.findViewById(R.id.search_no_results)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once here, before the menu exists, so the `!!` reads in the query callbacks find
        // it already set.
        searchParams = SearchParams(helper.intent)
    }

    override fun onResume() {
        super.onResume()
        activity?.let{
            // Uses the generic search title when the params carry no page title.
            it.setTitle(searchParams?.pageTitle ?: getString(R.string.search))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        activity?.let {
            it.menuInflater?.apply { inflate(R.menu.menu_tab_search, menu) }
        }
        // Without these listener registrations none of the query or suggestion callbacks below
        // would run.
        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView?
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnSuggestionListener(this)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // The query is recorded first so that done() can tell whether a response still matches the
        // latest text.
        searchParams?.let { it.query = newText }

        // a completion code that is called after all fetches complete
        var numDone = 0
        // These locals belong to this one keystroke, so requests from earlier keystrokes keep
        // their own counter and results.
        var products: SuggestionResult? = null
        var stores: SuggestionResult? = null
        fun done() {
            // Answers for a query that has since changed are dropped. A fresh adapter is built
            // from whatever results arrived; a null result adds no section.
            if (searchParams?.query != newText) return
            suggestionAdapter = SuggestionAdapter.newSuggestionsAdapter(this, products, stores)
            suggestionAdapter?.apply {
                notifyDataSetChanged()
            }
            log.i("numitems = ${suggestionAdapter?.count}")
        }

        // send one suggestion request per type; each response counts itself done
        // and the last one to arrive rebuilds the suggestion adapter
        val types = listOf("product", "store")
        for (type in types)  {
            // One request per entry in types; each response assigns its own result, and only the
            // response that brings numDone up to types.size calls done().
            BFRequest(this, searchParams!!.suggestUrlWithType(type), SuggestionResultResponse::class).send({
                resp: SuggestionResultResponse ->
                when(type)  {
                    "product" -> products = resp.result
                    "store" -> stores = resp.result
                }
                ++numDone
                // With two types, the first response makes numDone 1 and returns; the second makes
                // it 2 and builds the adapter from both results. If either response never reaches
                // this callback, done() does not run for this keystroke.
                if (numDone == types.size) done()
            })
        }


        // Returning false leaves the SearchView's default handling in place.
        return false
    }

    /**
     * The check compares the exact simple class name, so only an instance whose class is named
     * SearchFragment runs the search in place; any other class opens a new SearchFragment.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        // already in the search fragment: run the search here
        if (javaClass.simpleName == "SearchFragment")  {
            (this as SearchFragment).runSearch(searchParams!!)
        }
        // otherwise open a search fragment with the current search params
        else {
            startFragment(SearchFragment::class, "query", searchParams?.bundle)
        }

        activity?.let {
            it.setTitle(searchParams?.pageTitle ?: getString(R.string.search))
        }
        // Both results null gives a cursor with no rows, which clears the suggestion list after a
        // submit.
        suggestionAdapter = SuggestionAdapter.newSuggestionsAdapter(this, null, null)
        suggestionAdapter?.apply {
            notifyDataSetChanged()
        }
        return false
    }

    override fun onSuggestionClick(position: Int): Boolean {
        // A position with no suggestion is treated as handled and goes nowhere.
        val suggestion = suggestionAdapter?.getSuggestion(position) ?: return true
        // Header rows carry an empty payloadType, so clicking one falls to the else branch and
        // does nothing.
        when (suggestion.payloadType) {
            "deals" -> startFragment(ProductFragment::class, "product_id", suggestion.payloadId)
            "stores" -> startFragment(StoreFragment::class, "store_id", suggestion.payloadId)
            else -> return true
        }
        return false
    }

    override fun onSuggestionSelect(position: Int): Boolean {
       return false
    }


    /**
     * Rows come from the cursor built in newSuggestionsAdapter; the false argument turns off
     * auto-requery.
     */
    class SuggestionAdapter(private val frag: BFFragment, cursor: Cursor) : CursorAdapter(frag.activity, cursor, false) {

        /**
         * Inflates with the application instance rather than the fragment's activity.
         */
        val inflater = LayoutInflater.from(BaseApplication.instance)

        data class Item(
            val id: Long,
            val rowType: Int,
            val title: String,
            val payloadType: String,
            val payloadId: Int)

        /**
         * The cast assumes the cursor is the MatrixCursor built in newSuggestionsAdapter; GETTER
         * maps the row at position into an Item.
         */
        fun getSuggestion(position: Int): Item = (cursor as MatrixCursor).getItem(GETTER, position)

        /**
         * The row-type column picks one of two layouts, matching getViewTypeCount, so header and
         * item views are recycled separately.
         */
        override fun getItemViewType(position: Int): Int {
            return (getItem(position) as Cursor).getInt(COL_RT)
        }

        override fun newView(ctx: Context?, c: Cursor, parent: ViewGroup?): View {
            // Only inflates here; bindView fills in the title for whichever row the view is reused
            // for.
            return when(c.getInt(COL_RT))  {
                TYPE_HEADER -> inflater.inflate(R.layout.listitem_suggest_collection_header, parent, false)
                else -> inflater.inflate(R.layout.listitem_suggest_collection_item, parent, false)
            }
        }

        override fun bindView(v: View, ctx: Context?, c: Cursor) {
            when(c.getInt(COL_RT))  {
                TYPE_HEADER -> v.bindText(R.id.suggest_collection_title, c.getString(COL_TITLE))
                TYPE_ITEM -> v.bindText(R.id.suggest_title, c.getString(COL_TITLE))
            }
        }

        override fun getViewTypeCount() = 2

        companion object {

            /**
             * Column order must match the COL_ indexes and the arrays passed to addRow;
             * CursorAdapter needs the "_id" column.
             */
            val COLS = arrayOf("_id", "rowType", "title", "payloadType", "payloadId")
            val COL_ID = 0
            val COL_RT = 1
            val COL_TITLE = 2
            val COL_PT = 3
            val COL_PID = 4

            val TYPE_HEADER = 0
            val TYPE_ITEM = 1

            val GETTER = object : MatrixCursor.Item<Item>()  {
                override fun getItem(c: MatrixCursor): Item {
                    return Item(
                            c.getLong(COL_ID),
                            c.getInt(COL_RT),
                            c.getString(COL_TITLE),
                            c.getString(COL_PT),
                            c.getInt(COL_PID)
                    )
                }
            }

            /**
             * Appends a header row for the payload type, followed by one row per suggestion.
             */
            fun appendSuggestion(cursor: MatrixCursor, sug: SuggestionResult?, payloadType: String)  {
                // Header rows get id -1 and payloadId -1, which no item row uses for its ids.
                val FAKE_ID = -1L
                cursor.addRow(arrayOf(FAKE_ID, TYPE_HEADER, payloadType.capitalize(), "", -1))
                sug?.suggestions?.forEach {
                    // The payload id serves as both row _id and payloadId, so a product and a
                    // store with the same id share an _id. A product with id 42 gives the row (42,
                    // TYPE_ITEM, its text, "deals", 42); any other payload kind gives 0.
                    val payloadId = when(it.payload) {
                        is Suggestion.ProductPayload -> (it.payload as Suggestion.ProductPayload).productId!!
                        is Suggestion.StorePayload -> (it.payload as Suggestion.StorePayload).storeId!!
                        else -> 0
                    }
                    cursor.addRow(
                            arrayOf(
                                    payloadId.toLong(),
                                    TYPE_ITEM,
                                    it.text,
                                    payloadType,
                                    payloadId)
                    )
                }
            }

            fun newSuggestionsAdapter(frag: BFSearchFragment, products: SuggestionResult?, stores: SuggestionResult?): SuggestionAdapter {
                val cursor = MatrixCursor(COLS, 16)
                val pl = products?.suggestions?.size ?: 0
                // A section is added only when it has suggestions. With no products and three
                // stores the cursor holds a "Stores" header plus three item rows, four in all.
                if (pl > 0) appendSuggestion(cursor, products, "deals")
                val sl = stores?.suggestions?.size ?: 0
                if (sl > 0)  appendSuggestion(cursor, stores, "stores")
                return SuggestionAdapter(frag, cursor)
            }
        }
    }


}
