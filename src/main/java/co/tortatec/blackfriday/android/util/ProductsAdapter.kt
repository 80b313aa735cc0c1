/*
 * Presents a product list as rows of two cells for a list view. The constructor groups the
 * products into Row objects once. getView then fills the two cell views of a recycled or newly
 * inflated row layout from the Row at that position. A cell click goes to onProductClick, which by
 * default opens a product screen through the supplied fragment.
 */
package co.tortatec.blackfriday.android.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.api.Product

import co.tortatec.blackfriday.android.extensions.bindImageWithSizeGlide
import com.solvalor.kotlin.android.extensions.bindText
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.invisible
import com.solvalor.kotlin.android.extensions.show

open class ProductsAdapter(context: Context, private val fragment: BFFragment?, products: Iterable<Product>) : BaseAdapter() {

    val rows = mutableListOf<Row>()
    val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Five products give rows 0 and 1 with two products each and row 2 with one; an empty input
     * adds no row, so getCount is 0.
     */
    init {
        // group the products into rows of two
        var row = Row(0)
        products.forEachIndexed { i, product ->
            row.products.add(product)
            if (1 == i%2) {
                rows.add(row)
                row = Row(1 + i/2)
            }
        }
        // Keeps a trailing half row when the count is odd, and drops the empty Row left over after
        // the last pair when the count is even.
        if (!row.isEmpty()) {
            rows.add(row)
        }
    }

    override fun getCount() = rows.size

    override fun getItem(pos: Int): Any = rows[pos]

    override fun getItemId(pos: Int): Long = pos.toLong()

    override fun getView(rowPos: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView = convertView ?: inflater.inflate(R.layout.listitem_product_row, parent, false)
        val productRowIds = listOf(R.id.product_row_1, R.id.product_row_2)
        // convertView may come from another row, so each cell's visibility, tag and click listener
        // are reset on every call; a missing second cell therefore does not keep the previous
        // row's product or click action.
        productRowIds.forEachIndexed { cellNum, colWrapId ->
            val row = getItem(rowPos) as Row
            val cellView = rowView.findViewById<View>(colWrapId)
            cellView.hide(R.id.product_store_image)
            when (row.has(cellNum)) {
                true -> {
                    cellView.show()
                    val prod = row.products[cellNum]
                    cellView.bindImageWithSizeGlide(R.id.product_image, prod.image, rowView.context)
                    cellView.bindText(R.id.product_name, prod.name)
                    cellView.bindText(R.id.product_price, prod.formattedSalePrice)
                    cellView.tag = prod
                    cellView.setOnClickListener { view -> onProductClick(view.tag as Product, rowPos, cellNum, view) }
                }
                false -> {
                    cellView.invisible()
                    cellView.tag = null
                    cellView.setOnClickListener {  }
                }
            }
        }
        return rowView
    }

    /**
     * Open so a subclass can react differently to a click; with a null fragment the default does
     * nothing.
     */
    open fun onProductClick(product: Product, row: Int, col: Int, view: View) {
        fragment?.startFragment(ProductFragment::class, "product", product)
    }

    inner class Row(val position: Int) {
        val products = mutableListOf<Product>()
        fun isEmpty() = 0 == products.size
        fun has(position: Int) = position < products.size
    }

}
