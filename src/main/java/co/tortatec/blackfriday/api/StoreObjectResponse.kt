/*
 * Binds the generic object response wrapper to a Store payload.
 */
package co.tortatec.blackfriday.api

class StoreObjectResponse : BFObjectResponse<Store>()
