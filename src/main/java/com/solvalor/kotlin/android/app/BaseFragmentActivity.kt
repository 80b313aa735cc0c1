package com.solvalor.kotlin.android.app

import android.support.v7.app.AppCompatActivity

import com.solvalor.kotlin.android.extensions.http

open class BaseFragmentActivity : AppCompatActivity() {

  override fun onPause() {
    super.onPause()
    // Runs on every pause and cancels http work each time the screen leaves view.
    http.cancelAll()
  }
}
