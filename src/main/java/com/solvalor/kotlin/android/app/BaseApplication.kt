/*
 * Records itself as the process-wide instance, then initializes the shared helpers once, when the
 * process starts.
 */
package com.solvalor.kotlin.android.app

import android.app.Application
import android.content.Context

import com.solvalor.kotlin.android.Async
import com.solvalor.kotlin.android.Device
import com.solvalor.kotlin.android.Keyboard
import com.solvalor.kotlin.android.delegates.SharedPreferencesDelegate
import com.solvalor.lib.android.io.BufferPool

open class BaseApplication : Application() {

  override fun onCreate() {
    super.onCreate()
    // The instance getter uses !!, so it throws until this assignment has run.
    _instance = this

    Device.init(this)
    Async.init(this)
    Keyboard.init(this)
    // This must run before any SharedPreferencesDelegate is constructed, because each one opens
    // its file from this context.
    SharedPreferencesDelegate.init(this)

    BufferPool.init(16)
  }

  companion object {

    private var _instance: BaseApplication? = null

    val instance: BaseApplication
      get() = BaseApplication._instance!!
  }

}
