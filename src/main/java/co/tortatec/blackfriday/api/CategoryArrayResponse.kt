/*
 * Binds the generic array response to Category for category lists.
 */
package co.tortatec.blackfriday.api

class CategoryArrayResponse : BFArrayResponse<Category>()
