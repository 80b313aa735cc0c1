/*
 * Shows a grid of categories fetched from the "categories" endpoint and opens a search when one is
 * tapped. onCreateView inflates the layout and keeps the GridView in grid. onActivityCreated
 * records a view event and sends the request. Its success callback builds the adapter over the
 * returned array and wires the click listener. The grid must already be set when the callback
 * runs, since the safe calls on grid otherwise do nothing.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFSearchFragment
import co.tortatec.blackfriday.android.util.SearchParams
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Category
import co.tortatec.blackfriday.api.CategoryArrayResponse

import com.solvalor.kotlin.android.extensions.bindImage
import com.solvalor.kotlin.android.extensions.bindText

class CategoriesFragment : BFSearchFragment() {
    /**
     * Assigned in onCreateView and null before that.
     */
    var grid: GridView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_categories, container, false)

        this.grid = view.findViewById<GridView>(R.id.categories)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.cleverTap?.pushEvent("Categories viewed")

        // The response's results are forced non-null, so a response without results throws inside
        // this callback.
        BFRequest(this, "categories", CategoryArrayResponse::class).send({ resp ->

            val categories : Array<Category> = resp.results!!

            val adapter = CategoriesAdapter(categories)

            this.grid?.adapter = adapter

            // The tapped category is read back through the adapter by position and handed to
            // SearchFragment inside the SearchParams bundle.
            this.grid?.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    val category = adapter.getItem(position) as Category
                    val params = SearchParams()
                    params.category = category
                    startFragment(
                        SearchFragment::class,
                        "query",
                        params.bundle
                    )
                }
        })
    }

    inner class CategoriesAdapter(val categories: Array<Category>) : BaseAdapter() {

        /**
         * Captured once, when the adapter is built; if the fragment has no activity at that moment
         * it stays null and every later getView throws.
         */
        val inflater: LayoutInflater? = if (this@CategoriesFragment.activity != null) LayoutInflater.from(
            this@CategoriesFragment.activity) else null

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var view = view

            if (view == null) {
                // A recycled row is reused as is; only a missing one is inflated, and the !! turns
                // a null inflater into an exception.
                view = this.inflater?.inflate(R.layout.listitem_category, parent, false)!!
            }

            val category = getItem(position) as Category

            // Binding errors are only printed, so the row is still returned, possibly half bound.
            try {
                view.bindImage(R.id.category_image, category.iconDrawable)
                view.bindText(R.id.category_name, category.name)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return view
        }

        override fun getCount() = categories.size

        override fun getItem(position: Int): Any? = categories[position]

        /**
         * A category without categoryId maps to 0, so several such rows can share the id 0.
         */
        override fun getItemId(position: Int): Long {
            val item = getItem(position) as Category
            return item.categoryId?.toLong() ?: 0
        }
    }
}
