package com.solvalor.kotlin.android.extensions

import android.graphics.drawable.Drawable
import android.widget.TextView

/** Sets drawable compound on the left */
fun TextView.setDrawableLeft(resID: Int) = setCompoundDrawablesWithIntrinsicBounds(resID, 0, 0, 0)

/** Sets drawable compound on the top */
fun TextView.setDrawableTop(resID: Int) = setCompoundDrawablesWithIntrinsicBounds(0, resID, 0, 0)

/** Sets drawable compound on the right */
fun TextView.setDrawableRight(resID: Int) = setCompoundDrawablesWithIntrinsicBounds(0, 0, resID, 0)

/** Sets drawable compound on the bottom */
fun TextView.setDrawableBottom(resID: Int) = setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resID)

/** Sets drawable compound on the left */
fun TextView.setDrawableLeft(d: Drawable) = setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)

/** Sets drawable compound on the top */
fun TextView.setDrawableTop(d: Drawable) = setCompoundDrawablesWithIntrinsicBounds(null, d, null, null)

/** Sets drawable compound on the right */
fun TextView.setDrawableRight(d: Drawable) = setCompoundDrawablesWithIntrinsicBounds(null, null, d, null)

/** Sets drawable compound on the bottom */
fun TextView.setDrawableBottom(d: Drawable) = setCompoundDrawablesWithIntrinsicBounds(null, null, null, d)
