/*
 * Binds the generic array response to News for news lists.
 */
package co.tortatec.blackfriday.api

class NewsArrayResponse : BFArrayResponse<News>()
