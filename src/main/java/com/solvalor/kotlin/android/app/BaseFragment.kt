package com.solvalor.kotlin.android.app

import android.support.v4.app.Fragment

import com.solvalor.kotlin.android.extensions.getHttp

open class BaseFragment : Fragment() {

  override fun onPause() {
    super.onPause()
    // Runs on every pause and cancels getHttp work each time the fragment leaves view.
    getHttp(this).cancelAll()
  }

}
