/*
 * Binds the generic array response wrapper to Product elements.
 */
package co.tortatec.blackfriday.api

class ProductArrayResponse : BFArrayResponse<Product>()
