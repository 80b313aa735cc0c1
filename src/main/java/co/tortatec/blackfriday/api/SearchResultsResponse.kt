/*
 * Binds the generic object response wrapper to a SearchResults payload.
 */
package co.tortatec.blackfriday.api

class SearchResultsResponse : BFObjectResponse<SearchResults>()
