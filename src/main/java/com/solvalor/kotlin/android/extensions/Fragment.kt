package com.solvalor.kotlin.android.extensions

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View

import com.solvalor.kotlin.android.helper.FileHelper
import com.solvalor.kotlin.android.helper.Helper
import com.solvalor.kotlin.android.helper.HttpHelper
import com.solvalor.kotlin.android.helper.LogHelper

/** Get a Helper()! */
val Fragment.helper:Helper get() = Helper(this)

/** Helper method to help with HTTP ops */
val Fragment.http:HttpHelper get() = HttpHelper(this)

/** A simple logging helper */
val Fragment.log:LogHelper get() = LogHelper(this)

/** File ops helper */
val Fragment.file:FileHelper get() = FileHelper(this)

/** Get view from root */
fun Fragment.findViewById(id:Int):View? = activity?.findViewById(id)

/** End Activity */
fun Fragment.finish() { activity?.finish() }

/** Get a Helper()! */
val android.app.Fragment.helper:Helper get() = Helper(this)

/** Helper method to help with HTTP ops */
val android.app.Fragment.http:HttpHelper get() = HttpHelper(this)

/** A simple logging helper */
val android.app.Fragment.log:LogHelper get() = LogHelper(this)

/** File ops helper */
val android.app.Fragment.file:FileHelper get() = FileHelper(this)

/** Get a view; handles Activity being null */
fun android.app.Fragment.findViewById(id:Int) : View? = activity?.findViewById(id)

/** End Activity */
fun android.app.Fragment.finish() { activity?.finish() }
