package co.tortatec.blackfriday.api

/**
 * A store's ad scan: its pages, and with product/{id}/catalog the page that holds the product.
 */
class Catalog : BFObject() {
    var catalogId: Int? = null
    var storeId: Int? = null
    var slug: String? = null
    var title: String? = null
    var year: Int? = null
    var image: Image? = null
    var pages: Array<CatalogPage>? = null
    var currentPage: CatalogPage? = null
}

class CatalogArrayResponse : BFArrayResponse<Catalog>()
