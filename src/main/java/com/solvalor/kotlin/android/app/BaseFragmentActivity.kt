package com.solvalor.kotlin.android.app

import android.support.v7.app.AppCompatActivity

import com.solvalor.kotlin.android.extensions.getHttp

open class BaseFragmentActivity : AppCompatActivity() {

  override fun onPause() {
    super.onPause()
    // Runs on every pause and cancels getHttp work each time the screen leaves view.
    getHttp(this).cancelAll()
  }
}
