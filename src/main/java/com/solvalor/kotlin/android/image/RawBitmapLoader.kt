package com.solvalor.kotlin.android.image

import android.util.Log
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.ImageLoader.ImageContainer

/**
 * Simply downloads a bitmap from a url and does nothing with it - user is left in charge.
 *
 */
class RawBitmapLoader(private val url: String) : ImageLoader.ImageListener {

  /**
   * Error callback
   */
  private var error: (VolleyError?) -> Unit = {}

  /**
   * Image callback
   */
  private var callback: (ImageContainer, Boolean) -> Unit = { imageContainer, b -> }

  /**
   * Set the image callback - callback
   */
  fun callback(callback: (ImageContainer, Boolean) -> Unit): RawBitmapLoader {
    this.callback = callback
    return this
  }

  /**
   * Set the error callback - error
   */
  fun error(error: (VolleyError?) -> Unit): RawBitmapLoader {
    this.error = error
    return this
  }

  fun cancel() {
    // Before load() the container is null, so cancelling then only logs.
    container?.cancelRequest()
    Log.i("RawBitmapLoader", "CANCELING " + url)
  }

  fun load(): RawBitmapLoader {
    container = Images.imageLoader.get(url, this)
    // On a cache hit the bitmap may already have been delivered from inside get(); once() keeps
    // the callback from firing twice.
    if (container?.bitmap != null) once(container!!, true)
    return this
  }

  override fun onErrorResponse(e: VolleyError?) {
    error(e)
    Log.e("RawBitmapLoader", "error downloading " + url, e)
  }

  override fun onResponse(response: ImageContainer, isImmediate: Boolean) {
    once(response, isImmediate)
  }

  /**
   * Hands the container to the callback only once, and only when it holds a bitmap.
   */
  private fun once(response: ImageContainer, isImmediate: Boolean) {
    // A miss is first reported with a null bitmap, so empty responses are skipped instead of
    // delivered.
    if (response.bitmap == null) {
      Log.i("RawBitmapLoader", "bitmap is null")
      return
    }
    if (!hasDelivered) {
      Log.i("RawBitmapLoader", "container.bitmap=" + response.bitmap)
      hasDelivered = true
      // Keep the container that delivered, so a later cancel() targets it.
      container = response
      callback(response, isImmediate)
    }
  }

  /**
   * The ImageContainer
   */
  var container: ImageContainer? = null
    private set

  /**
   * Whether the image was delivered already
   */
  var hasDelivered: Boolean = false
    private set
}
