/*
 * Binds the generic object response to Catalog for single-catalog results.
 */
package co.tortatec.blackfriday.api

class CatalogResponse : BFObjectResponse<Catalog>()
