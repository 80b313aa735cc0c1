package com.solvalor.kotlin.android.extensions

import org.joda.time.DateTime

/** Treats the value as seconds since the epoch */
fun Long.asDateTime() = DateTime(this * 1000)
