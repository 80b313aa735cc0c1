package com.solvalor.kotlin.android.extensions

import com.solvalor.kotlin.android.Strings

/** Capitalizes the word */
fun String.capitalize2() = Strings.capitalize(this)
