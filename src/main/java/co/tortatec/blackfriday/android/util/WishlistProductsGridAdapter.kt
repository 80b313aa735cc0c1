/*
 * Shows products as rows in a grid, each with a button that toggles whether the product is on the
 * shopping list through BFRequest calls. getView fills a row, marks it as saved, and wires the
 * button. A tap that is not logged in opens LoginFragment first and toggles once its callback
 * runs. Each product's shoppingListId holds the toggle state: 0 means unsaved.
 */
package co.tortatec.blackfriday.android.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.fragments.LoginFragment
import co.tortatec.blackfriday.android.extensions.bindImageWithSize
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.BFResponse
import co.tortatec.blackfriday.api.Product
import co.tortatec.blackfriday.api.ProductArrayResponse
import co.tortatec.blackfriday.api.SearchResultsResponse

import com.android.volley.Request
import com.android.volley.VolleyError
import com.solvalor.kotlin.android.extensions.bindImage
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.setOnClickListener
import com.solvalor.kotlin.android.helper.Helper

class WishlistProductsGridAdapter(ctx: Context, products: List<Product> = arrayListOf()) : MutableListAdapter<Product>(ctx, 0, products.toMutableList()) {

    private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val helper: Helper get() = Helper(this)

    /**
     * A missing result or product list gives an empty adapter.
     */
    constructor(ctx: Context, resp: SearchResultsResponse) : this(ctx, resp.result?.products?.toMutableList() ?: arrayListOf())

    constructor(ctx: Context, resp: ProductArrayResponse): this(ctx, resp.results?.toMutableList() ?: arrayListOf())

    /**
     * A null productId gives the id 0.
     */
    override fun getItemId(position: Int): Long = getItem(position).productId?.toLong() ?: 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            with(convertView ?: inflater.inflate(R.layout.listitem_product_wishlist, parent, false)) {

                val item = getItem(position)
                bindText(R.id.product_name, item.name)
                bindText(R.id.product_price, item.formattedSalePrice)
                bindImageWithSize(R.id.product_image, item.image)
                bindImageWithSize(R.id.product_store_image, item.store?.image)

                // Each row needs a productId; a null one throws here. Every bound row starts as
                // saved, so its button shows the remove icon.
                val productId = item.productId!!
                item.shoppingListId = productId

                toggleSaveToWishlist(this, R.drawable.remove)
                setOnClickListener(R.id.product_save_to_wishlist) { save ->

                    fun done() {
                        // Example: product 42 shown as saved has shoppingListId 42, so a tap sets
                        // it to 0 and deletes it; a second tap sets 42 and saves it again.
                        if (item.shoppingListId == 0) {
                            item.shoppingListId = item.productId!!
                            saveToWishlist(item.productId)
                        } else {
                            item.shoppingListId = 0
                            unsaveFromWishlist(item.productId)
                        }

                        item.sendCleverTap("Wish List Button clicked")

                        // The icon changes right away, before the request answers, and the default
                        // error callback does nothing, so a failed request leaves the icon
                        // unchanged.
                        toggleSaveToWishlist(save, if (item.shoppingListId ?: 0 > 0) R.drawable.remove else R.drawable.add_wishlist)
                    }

                    // The callback's LoginFragment argument is ignored; done runs only when
                    // LoginFragment invokes the registered callback.
                    if (!BFSettings.isLoggedIn) showLogin { done() } else done()
                }

                // The row view is the result of getView.
                this
            }

    fun saveToWishlist(productId: Int?, callback: () -> Unit = {}, error: (VolleyError) -> Unit = {}) {
        if(productId == null) return
        // Nothing is sent for a null id; on success a toast shows before the callback.
        BFRequest(this, "shoppingList", mapOf(Pair("productId", productId.toString())), BFResponse::class).send({
            toast(R.string.wishlist_save_success)
            callback()
        }, error)
    }

    fun unsaveFromWishlist(productId: Int?, callback: () -> Unit = {}, error: (VolleyError) -> Unit = {}) {
        if(productId == null) return
        // Same flow as saveToWishlist, but as a DELETE with the id in the query string.
        BFRequest(this, Request.Method.DELETE, "shoppingList?productId=$productId", BFResponse::class).send({
            toast(R.string.wishlist_remove_success)
            callback()
        }, error)
    }

    fun toggleSaveToWishlist(v: View, saveToWishlistId: Int) = v.bindImage(R.id.product_save_to_wishlist, saveToWishlistId)

    fun toast(textId: Int, long: Boolean = false): Toast {
        val toast = Toast.makeText(context, textId, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        toast.show()
        return toast
    }

    /**
     * The callback is registered before the fragment is created, so it is in place when login
     * finishes.
     */
    fun showLogin(callback: (LoginFragment) -> Unit = {}) {
        LoginFragment.registerCallback(this, callback)
        helper.createFragmentIfNotExists(LoginFragment::class.java, "login_fragment", R.anim.abc_slide_in_bottom, android.R.id.content)
    }
}
