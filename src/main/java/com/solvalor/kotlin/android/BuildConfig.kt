/*
 * A compile-time DEBUG flag, fixed here to true.
 */
package com.solvalor.kotlin.android

object BuildConfig {
    const val DEBUG = true
}
