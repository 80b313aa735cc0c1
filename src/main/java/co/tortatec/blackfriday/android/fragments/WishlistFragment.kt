/*
 * Shows the signed-in user's wishlist as a product grid, or an empty view with a login button when
 * no one is signed in. onCreateView binds the grid, the empty view and a footer loader; onResume
 * then either loads at once or waits for a login callback. Loading builds a fresh adapter and
 * hands it, with a lambda that sends the "shoppingList" request, to BFScrollThresholdDetector.
 * Results fill the adapter, and the options menu reorders its items in place.
 */
package co.tortatec.blackfriday.android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFSettingsFragment
import co.tortatec.blackfriday.android.util.BFScrollThresholdDetector
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.android.util.WishlistProductsGridAdapter
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.ProductArrayResponse

import com.solvalor.kotlin.android.extensions.findViewById
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.setOnClickListener
import com.solvalor.kotlin.android.extensions.show

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

import java.util.Collections

class WishlistFragment : BFSettingsFragment() {

    var grid: GridViewWithHeaderAndFooter? = null
    var empty: View? = null
    var adapter: WishlistProductsGridAdapter? = null
    var inflater: LayoutInflater? = null
    var footerLoader: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wishlist, container, false)

        grid = view.findViewById(R.id.wishlist)
        empty = view.findViewById(R.id.wishlist_empty)
        // The login button sits inside the empty view, so it can only be tapped while that view is
        // shown.
        empty?.setOnClickListener(R.id.login_button) { showLogin() }

        // The tapped item is read from the grid's own adapter at position i and passed to
        // ProductFragment under the key "product".
        grid?.setOnItemClickListener { av, _, i, _ ->
            startFragment(ProductFragment::class, "product", av.adapter.getItem(i))
        }

        footerLoader = inflateListFooterLoader(inflater, grid)
        // The footer is added as not selectable and stays visible until the first response or
        // error hides it.
        grid?.addFooterView(footerLoader, null, false)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        cleverTap?.pushEvent("WishList viewed")
    }

    override fun onResume() {
        super.onResume()

        // Each run replaces the adapter with a new, empty one, so every resume reloads the
        // wishlist from the start.
        val done: () -> Unit = {
            grid?.show()
            empty?.hide()

            adapter = WishlistProductsGridAdapter(activity!!)

            grid?.adapter = adapter

            loadWishlist()
        }

        if (!BFSettings.isLoggedIn) {
            grid?.hide()
            empty?.show()

            hideLoginButton(false)

            // The callback checks the login state again, so closing the login screen without
            // signing in leaves the empty view up.
            LoginFragment.registerCallback(this) { loginFrag ->
                if (BFSettings.isLoggedIn) {
                    dismissKeyboard()
                    done()
                }
            }
        }
        else {
            done()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The menu is inflated through the activity's inflater, and only for a signed-in user.
        if (BFSettings.isLoggedIn)
            activity?.menuInflater?.inflate(R.menu.menu_tab_wishlist, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the three sort items are handled here; any other item goes to the superclass.
        return if (item?.itemId in listOf(R.id.action_wishlist_sort_recent, R.id.action_wishlist_sort_price, R.id.action_wishlist_sort_store)) {
            sortWishlist(item!!)

            true
        }
        else {
            super.onOptionsItemSelected(item)
        }
    }

    fun loadWishlist() {
        BFScrollThresholdDetector(grid!!, adapter!!, 25) { d, callback ->
            BFRequest(this, "shoppingList", ProductArrayResponse::class).send({ resp ->
                footerLoader?.hide()

                // Results are appended to what the adapter already holds.
                adapter?.addAll(resp.results?.toMutableList())

                // A null results list is not equal to 0, so it leaves the empty view hidden.
                if (resp.results?.size == 0) {
                    empty?.show()

                    // A signed-in user with an empty list sees the empty view with the login
                    // button hidden.
                    hideLoginButton(true)
                }

                // The count reported is null when results is null.
                callback(resp.results?.size)
            }, {
                footerLoader?.hide()

                // The error is shown; opening the tab again reloads the list.
                onErrorResponse(it)

                callback(0)
            })
        }.start()
    }

    internal fun hideLoginButton(hide: Boolean) {
        (findViewById(R.id.login_button) as Button).visibility = if (hide) View.INVISIBLE else View.VISIBLE
    }

    fun sortWishlist(item: MenuItem) {
        // The item is checked before the adapter check, so the menu marks the chosen order even
        // with no list loaded.
        item.isChecked = true

        adapter ?: return

        // Equal keys compare as 0, so the sort keeps their order.
        Collections.sort(adapter!!.items, kotlin.Comparator { product, product2 ->
            when (item.itemId) {
                // Ascending by shoppingListId.
                R.id.action_wishlist_sort_recent -> product.shoppingListId.compareTo(product2.shoppingListId)
                // A missing price compares as 100000.00.
                R.id.action_wishlist_sort_price -> (product.salePrice ?: 100000.00).compareTo(product2.salePrice
                        ?: 100000.00)
                // Store names compare ignoring case; a missing name counts as "ZZZZZZ".
                R.id.action_wishlist_sort_store -> (product.store?.name ?: "ZZZZZZ").compareTo(other = product2.store?.name
                        ?: "ZZZZZZ", ignoreCase = true)
                else -> 0
            }
        })

        // The grid redraws only after this call, since the items were reordered in place.
        adapter?.notifyDataSetChanged()
    }

    private fun dismissKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText)
            imm.hideSoftInputFromWindow(activity?.window?.currentFocus?.windowToken, 0)
    }
}
