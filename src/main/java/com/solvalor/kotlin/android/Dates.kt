/*
 * Holds one shared Joda-Time formatter for slash-separated day, month and year dates.
 */
package com.solvalor.kotlin.android

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object Dates {

    val SLASH_DDMMYY: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/YY")

}
