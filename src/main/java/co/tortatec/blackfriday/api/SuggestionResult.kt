/*
 * Holds the suggestions array of an autocomplete answer.
 */
package co.tortatec.blackfriday.api

class SuggestionResult {
    var suggestions: Array<Suggestion>? = null
}
