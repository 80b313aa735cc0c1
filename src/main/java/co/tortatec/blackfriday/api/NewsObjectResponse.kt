/*
 * Binds the generic object response to News for a single news item.
 */
package co.tortatec.blackfriday.api

class NewsObjectResponse : BFObjectResponse<News>()
