package com.solvalor.kotlin.android.app

import android.app.Activity

import com.solvalor.kotlin.android.extensions.http

open class BaseActivity : Activity() {

  override fun onPause() {
    super.onPause()
    // Runs on every pause and cancels http work each time the screen leaves view.
    http.cancelAll()
  }
}
