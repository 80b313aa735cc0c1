/*
 * Types with a settable name that build share text from an Android Context.
 */
package co.tortatec.blackfriday.api

import android.content.Context

interface Shareable {
    var name: String?

    fun shareText(ctx: Context): String
}
