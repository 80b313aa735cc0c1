package com.solvalor.kotlin.android.app

import android.app.Activity

import com.solvalor.kotlin.android.extensions.getHttp

open class BaseActivity : Activity() {

  override fun onPause() {
    super.onPause()
    // Runs on every pause and cancels getHttp work each time the screen leaves view.
    getHttp(this).cancelAll()
  }
}
