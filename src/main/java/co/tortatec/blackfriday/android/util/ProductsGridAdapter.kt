/*
 * Binds one product per list cell, showing its name, sale price, product image and store image,
 * from a mutable product list held by the MutableListAdapter base. The secondary constructors take
 * the list from a search response or a product-array response. They fall back to an empty list
 * when the response carries none.
 */
package co.tortatec.blackfriday.android.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.api.Product
import co.tortatec.blackfriday.api.ProductArrayResponse
import co.tortatec.blackfriday.api.SearchResultsResponse

import co.tortatec.blackfriday.android.extensions.bindImageWithSizeGlide
import com.solvalor.kotlin.android.extensions.bindText

class ProductsGridAdapter(ctx: Context, products: MutableList<Product> = mutableListOf()) : MutableListAdapter<Product>(ctx, 0, products) {

    private val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    constructor(ctx: Context, resp: SearchResultsResponse) : this(ctx, resp.result?.products?.toMutableList() ?: mutableListOf())

    constructor(ctx: Context, resp: ProductArrayResponse) : this(ctx, resp.results?.toMutableList() ?: mutableListOf())

    /**
     * A product without an id gets item id 0.
     */
    override fun getItemId(position: Int) = getItem(position).productId?.toLong() ?: 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.listitem_product, parent, false)
        val product = getItem(position)
        view.bindText(R.id.product_name, product.name)
        view.bindText(R.id.product_price, product.formattedSalePrice)
        view.bindImageWithSizeGlide(R.id.product_image, product.image, context)
        // A product with no store passes a null image to the binder.
        view.bindImageWithSizeGlide(R.id.product_store_image, product.store?.image, context)
        return view
    }

}
