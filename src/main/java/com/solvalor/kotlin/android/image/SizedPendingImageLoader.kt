package com.solvalor.kotlin.android.image

import android.graphics.Bitmap
import android.view.View
import com.android.volley.toolbox.ImageLoader.ImageContainer
import com.solvalor.kotlin.android.extensions.withSize

/**
 * Sized loader for raw images; the callback w/ image binding should happen in the constructor.
 */
class SizedPendingImageLoader(iv: View, tempResID: Int = 0, bindImage: ((View?, Bitmap?) -> Unit)? = null) : PendingImageLoader(iv, tempResID, bindImage) {

  /**
   * Memory Object for width when setting width directly before load() call
   */
  private var width: Int = -1

  /**
   * Memory Object for height when setting height directly before load() call
   */
  private var height: Int = -1

  /**
   * Waits for an image to be sized, then calls urlWithSize (w/ lambda) to load through Volley
   */
  fun loadWithSize(urlWithSize: (Int, Int) -> String?): SizedPendingImageLoader {
    // clear the ImageView
    this.setImageBitmap(null)
    // check the view, returning if needed
    val view:View? = iv.get()
    // No view means nothing to size, so no request is made.
    if (view == null) return this

    // cancel the last pending image
    var pendingImage:PendingImage? = pending
    pendingImage?.cancel()

    // update the pending image
    pendingImage = PendingWithSize({
      // w,h given function
      w, h ->
      // Override with set widths or heights; values set by input (w,h) are used if none are explicitly set
      val finalWidth:Int = if(width != -1) width else w
      // -1 means unset, and an explicit width() or height() wins over the measured size. With
      // width(200) and a measured 320x180, the url is built for 200x180. The fields are read when
      // the size arrives, not when loadWithSize() is called.
      val finalHeight:Int = if(height != -1) height else h
      // fetch url
      val url:String? = urlWithSize(finalWidth, finalHeight)
      // if not null, get the bitmap then set
      if (url != null) {
        // get the container to extract the bitmap
        val container: ImageContainer = Images.imageLoader.get(url, this)
        // set the bitmap with the request , then result
        pendingImage?.setImage(container)
        // load the image bitmap
        if (container.bitmap != null && !container.bitmap.isRecycled) {
          // The load may be cancelled between layout and response, and a cancelled pending image
          // must not overwrite the view.
          if (pendingImage?.isCanceled != true) {
            setImageBitmap(container.bitmap)
          }
        }
      }
    })
    // bind the pending image to the proper id
    view.setTag(view.id, pendingImage)
    // load the actual w & h from the view after size is calculated
    view.withSize {
      // Runs once the view has a size. After cancel() the callback is null, so this does nothing.
      w, h ->
      (pendingImage as PendingWithSize?)?.call(w, h)
    }

    return this
  }

  /**
   * Sets an explicit width value - overrides automatic width checks
   */
  fun width(w:Int): SizedPendingImageLoader {
    width = w
   return this
  }

  /**
   * Sets an explicit height value - overrides automatic height checks
   */
  fun height(h:Int): SizedPendingImageLoader {
    height = h
    return this
  }

  internal class PendingWithSize : PendingImage {

    /**
     * Size callback; cleared on cancel
     */
    var callback: ((Int,Int) -> Unit)? = null

    /**
     * Constructor for no arguments
     */
    constructor(): super()

    constructor(callback:((Int,Int) -> Unit)?=null): super() {
      this.callback = callback
    }

    override fun cancel() {
      super.cancel()
      // Dropping the callback means later size results start no request.
      callback = null
    }

    fun call(w: Int, h: Int) {
      if (callback != null) callback!!(w, h)
    }

  }
}
