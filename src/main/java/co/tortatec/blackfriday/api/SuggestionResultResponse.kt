/*
 * Binds the generic object response wrapper to a SuggestionResult payload.
 */
package co.tortatec.blackfriday.api

class SuggestionResultResponse : BFObjectResponse<SuggestionResult>()
