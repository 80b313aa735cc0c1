package com.solvalor.kotlin.android.helper

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter

/**
 * Base of the helpers: finds the activity and context behind shared, which may be an activity, a
 * fragment, an adapter or a context.
 */
open class BaseHelper(val shared: Any) {

    val activity: Activity?
        get() = when (shared) {
            is Activity -> shared
            is Fragment -> shared.activity
            is android.app.Fragment -> shared.activity
            is ArrayAdapter<*> -> shared.context as? Activity
            else -> null
        }

    val compatActivity: AppCompatActivity?
        get() = activity as? AppCompatActivity

    val applicationContext: Context?
        get() = activity?.applicationContext ?: (shared as? Context)?.applicationContext
}
