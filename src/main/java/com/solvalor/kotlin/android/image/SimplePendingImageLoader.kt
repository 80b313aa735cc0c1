package com.solvalor.kotlin.android.image

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import com.android.volley.toolbox.ImageLoader.ImageContainer

/**
 * Simple loader for raw images; the callback w/ image binding should happen in the constructor.
 * With this class, you're not using image size detection or tag binding.
 */
class SimplePendingImageLoader(iv: View, tempResID: Int = 0, bindImage: ((View?, Bitmap?) -> Unit)? = null) : PendingImageLoader(iv, tempResID, bindImage) {

  /**
   * Load the specified image.
   */
  fun load(url: String): SimplePendingImageLoader {
    // Reset first so a reused view drops the earlier image.
    this.setImageBitmap(null)
    pending?.cancel()

    // get container
    val container:ImageContainer = imageLoader.get(url, this)
    // On a cache hit the container already holds the bitmap set below; otherwise it arrives later
    // through this listener.
    Log.i("IC", container.toString())

    // initialize pending image
    PendingImage().setImage(container)

    // set the bitmap if it exists and isn't recycled
    if (container.bitmap != null && !container.bitmap.isRecycled) setImageBitmap(container.bitmap)

    // return this for chaining
    return this
  }

}
