package com.solvalor.kotlin.android.app

import android.support.v4.app.Fragment

import com.solvalor.kotlin.android.extensions.http

open class BaseSupportFragment : Fragment() {

  override fun onPause() {
    super.onPause()
    // Runs on every pause and cancels http work each time the fragment leaves view.
    http.cancelAll()
  }
}
