/*
 * Tests cover the categories tab, search suggestions and submitted searches. categoriesTab opens
 * the tab, waits for the four categories and clears the queue of started intents. results reads
 * product names from the grid with id categories, which the search screen uses for its results
 * too. Suggestions come from typing in the tab's SearchView. Submitting opens the search screen,
 * whose own SearchView then runs later searches in place.
 */
package co.tortatec.blackfriday

import android.support.v7.widget.SearchView
import android.view.View
import android.widget.GridView

import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.app.BFSearchFragment
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.android.fragments.SearchFragment
import co.tortatec.blackfriday.android.fragments.StoreFragment
import co.tortatec.blackfriday.api.Category
import co.tortatec.blackfriday.api.Product

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {

    private fun categoriesTab(): MainActivity {
        val main = launch(MainActivity::class.java).get()
        main.supportActionBar!!.let { it.selectTab(it.getTabAt(2)) }
        // Tab 2 is the categories grid, which fills once its data has loaded.
        waitFor("the categories") { main.findViewById<GridView>(R.id.categories).adapter?.count == 4 }
        shadowOf(app).clearNextStartedActivities()
        return main
    }

    private fun results(a: android.app.Activity) = a.findViewById<GridViewWithHeaderAndFooter>(R.id.categories).adapter.let { ad ->
        (0 until ad.count).mapNotNull { (ad.getItem(it) as? Product)?.name }
    }

    @Test
    fun categoriesShowTheirGridAndATapShowsThatCategorysResults() {
        val main = categoriesTab()
        val grid = main.findViewById<GridView>(R.id.categories)
        assertEquals(listOf("Electronics", "Toys", "Home & Garden", "Apparel"), (0..3).map { (grid.adapter.getItem(it) as Category).name })
        // settle gives the category icons time to load before the test looks at them.
        settle(100)
        assertNotNull("each category has its icon", grid.getChildAt(2).findViewById<android.widget.ImageView>(R.id.category_image).drawable)

        // Position 2 with row id 3 is "Home & Garden". Its search screen shows that category's
        // products, with the category name as its title.
        grid.performItemClick(grid.getChildAt(2), 2, 3)
        val search = launchNext().get()
        assertEquals(SearchFragment::class.java, search.intent.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
        waitFor("the category's products") { results(search).size == 2 }
        assertEquals(listOf("Cordless Drill", "Patio Set"), results(search))
        assertEquals("Home & Garden", search.title)
    }

    @Test
    fun typingSuggestsDealsAndStoresAndASuggestionOpensIt() {
        val main = categoriesTab()
        val searchView = findAll(main.window.decorView, SearchView::class.java).single()
        // Setting the query without submitting only asks for suggestions.
        searchView.setQuery("ac", false)
        val fragment = main.mSearchFragment as BFSearchFragment
        waitFor("suggestions") { fragment.suggestionAdapter?.count ?: 0 > 0 }
        val adapter = fragment.suggestionAdapter!!
        // The list mixes headings with items: "Deals" and "Stores" are headings, so position 1 is
        // the jacket (product 6) and position 3 is Acme (store 1).
        assertEquals(listOf("Deals", "Winter Jacket", "Stores", "Acme"), (0 until adapter.count).map { adapter.getSuggestion(it).title })

        fragment.onSuggestionClick(1)
        shadowOf(app).nextStartedActivity.let {
            assertEquals(ProductFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("6", it.getStringExtra("product_id"))
        }
        fragment.onSuggestionClick(3)
        shadowOf(app).nextStartedActivity.let {
            assertEquals(StoreFragment::class.java, it.getSerializableExtra(BFActivity.INTENT_FRAGMENT_CLASS))
            assertEquals("1", it.getStringExtra("store_id"))
        }
    }

    @Test
    fun submittingShowsResultsOrTheNoResultsView() {
        val main = categoriesTab()
        val searchView = findAll(main.window.decorView, SearchView::class.java).single()
        // Submitting opens the search screen, which launchNext then starts.
        searchView.setQuery("smart", true)
        val search = launchNext().get()
        waitFor("results") { results(search).size == 2 }
        assertEquals(listOf("4K Smart TV 55in", "Smart Watch"), results(search))
        assertEquals(View.GONE, search.findViewById<View>(R.id.search_no_results).visibility)

        // Ten results fill the first page; the second page comes back empty.
        findAll(search.window.decorView, SearchView::class.java).single().setQuery("e", true)
        // Ten results fill a page; settle lets the empty second page come back, and the no-results
        // view must stay hidden because results are shown.
        waitFor("a page of results") { results(search).size == 10 }
        settle(500)
        assertEquals(View.GONE, search.findViewById<View>(R.id.search_no_results).visibility)

        findAll(search.window.decorView, SearchView::class.java).single().setQuery("snowboard", true)
        // A query with no matches shows the no-results view.
        waitFor("the no-results view") { search.findViewById<View>(R.id.search_no_results).visibility == View.VISIBLE }
    }
}
