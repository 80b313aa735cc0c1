/*
 * Binds the generic object response to CatalogPage for single-page results.
 */
package co.tortatec.blackfriday.api

class CatalogPageResponse : BFObjectResponse<CatalogPage>()
