/*
 * Binds the generic object response wrapper to a Product payload.
 */
package co.tortatec.blackfriday.api

class ProductResponse : BFObjectResponse<Product>()
