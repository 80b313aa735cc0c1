/*
 * Binds the generic array response wrapper to Store elements.
 */
package co.tortatec.blackfriday.api

class StoreArrayResponse : BFArrayResponse<Store>()
