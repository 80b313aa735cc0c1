/*
 * Holds one page of product search results with store, category and type counts.
 */
package co.tortatec.blackfriday.api

class SearchResults : BFObject() {
    var products: Array<Product>? = null
    var topStores: Array<Store.Short>? = null
    var topCategories: Array<Category.Short>? = null
    var total: Int? = null
    var numDoorbusters: Int? = null
    var numOnline: Int? = null
    var numRebates: Int? = null

    /**
     * "Total Displayed" is the size of products on this page, or 0 when it is null.
     */
    fun sendCleverTap(eventName: String, query: String?, pageNum: Int) {
        sendCleverTap(eventName, hashMapOf(
                "Query" to query,
                "Page Number" to pageNum,
                "Total Displayed" to (products?.size ?: 0)
        ))
    }
}
