package com.solvalor.kotlin.android.image

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader

/**
 * Loads an image into a view it holds weakly. The view's tag under its own id holds its pending
 * image, so a new load into the view cancels the one before. tempResID, when set, shows while there
 * is no bitmap; bindImage, when given, binds the bitmap instead of the default.
 */
abstract class PendingImageLoader(iv: View, private val tempResID: Int = 0, private val bindImage: ((View?, Bitmap?) -> Unit)? = null) : ImageLoader.ImageListener {

    protected val iv = java.lang.ref.WeakReference(iv)

    protected val imageLoader: ImageLoader get() = Images.imageLoader

    val pending: PendingImage?
        get() = iv.get()?.let { it.getTag(it.id) as? PendingImage }

    fun setImageBitmap(bitmap: Bitmap?) {
        val view = iv.get() ?: return
        if (bindImage != null) {
            bindImage.invoke(view, bitmap)
        } else if (bitmap == null && tempResID != 0) {
            if (view is ImageView) view.setImageResource(tempResID) else view.setBackgroundResource(tempResID)
        } else if (view is ImageView) {
            view.setImageBitmap(bitmap)
        } else {
            view.background = bitmap?.let { BitmapDrawable(view.resources, it) }
        }
    }

    open fun cancel() {
        pending?.cancel()
    }

    override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
        if (response.bitmap != null) setImageBitmap(response.bitmap)
    }

    override fun onErrorResponse(error: VolleyError?) {
        Log.e("PendingImageLoader", "image failed to load", error)
    }
}
