package com.solvalor.kotlin.android.extensions

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity

import com.solvalor.kotlin.android.helper.Helper
import com.solvalor.kotlin.android.helper.HttpHelper
import com.solvalor.kotlin.android.helper.LogHelper

/** Get a Helper()! */
val FragmentActivity.helper:Helper get() = Helper(this)

/** Helper method to help with HTTP ops */
val FragmentActivity.http:HttpHelper get() = HttpHelper(this)

/** Simple log helper */
val FragmentActivity.log:LogHelper get() = LogHelper(this)

/**
 * Every access builds a new Helper; nothing is cached.
 */
val Activity.helper:Helper get() = Helper(this)

/** Helper method to help with HTTP ops */
val Activity.http: HttpHelper get() = HttpHelper(this)

/** Simple log helper */
val Activity.log: LogHelper get() = LogHelper(this)

/**
 * For an AppCompatActivity-typed receiver this overload wins, since Kotlin binds extensions
 * statically to the most specific declared type.
 */
val AppCompatActivity.helper: Helper get() = Helper(this)

/** Helper method to help with HTTP ops */
val AppCompatActivity.http: HttpHelper get() = HttpHelper(this)

/** Simple log helper */
val AppCompatActivity.log: LogHelper get() = LogHelper(this)
