/*
 * Loads an Image's URL into views at a requested or measured size, through either
 * PendingImageLoaderFactory or Glide. The layoutId overloads look up an ImageView child and
 * delegate to the View versions. A width or height of -1 is taken from the view. Two helpers stop
 * or start an AnimationDrawable that the ImageView shows.
 */
package co.tortatec.blackfriday.android.extensions

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.api.Image

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solvalor.kotlin.android.extensions.withSize
import com.solvalor.kotlin.android.image.PendingImageLoaderFactory

/**
 * Does nothing when no ImageView with this id is found.
 */
fun View.bindImageWithSize(layoutId: Int, image: Image?, w: Int = -1, h: Int = -1, qs: String = ""){
    findViewById<ImageView?>(layoutId)?.bindImageWithSize(image, w, h, qs)
}
fun View.bindImageWithSize(image: Image?, w: Int = -1, h: Int = -1, qs: String = ""){
    if (image == null) return
    if (this is ImageView) scaleType = ImageView.ScaleType.CENTER
    // The lambda receives the size to use and returns the URL, with qs appended after '?', so qs
    // "q=80" appends "?q=80".
    PendingImageLoaderFactory.loadWithSize(this, w, h) { width, height ->
        val url = "${image.urlWithSize(width, height)}${if (qs.isNotEmpty()) "?" + qs else ""}"
        // a url ending in '/' has no image part, so nothing is loaded
        if (url.endsWith('/')) null else url
    }
}

fun View.bindImageWithSizeGlide(layoutId: Int, image: Image?, context: Context, w: Int = -1, h: Int = -1, qs: String = ""){
    findViewById<ImageView?>(layoutId)?.bindImageWithSizeGlide(image, context, w, h, qs)
}

fun View.bindImageWithSizeGlide(image: Image?, context: Context, w: Int = -1, h: Int = -1, qs: String = ""){
    if (image == null) return
    if (this is ImageView) scaleType = ImageView.ScaleType.CENTER

    when {
        // take both dimensions from withSize if w & h unspecified
        w == -1 && h == -1 -> withSize { width, height ->
            (this as ImageView).loadImage(context, image, width, height, qs)
        }
        // Only one dimension is negative here: w=-1, h=200 measures the width and keeps 200, while
        // w=300, h=-1 keeps 300 and measures the height.
        w < 0 || h < 0 -> {
            if (w == -1) withSize { width, _ -> (this as ImageView).loadImage(context, image, width, h, qs) }
            else withSize { _, height -> (this as ImageView).loadImage(context, image, w, height, qs) }
        }
        else -> (this as ImageView).loadImage(context, image, w, h, qs)
    }
}

/**
 * Crops to fill, shows default_deal until loaded, and turns off animation and transformation.
 */
fun ImageView.loadImage(context: Context, image: Image?, w: Int, h: Int, qs: String = ""){
    Glide.with(context)
            .load("${image?.urlWithSize(w, h)}${if (qs.isNotEmpty()) "?" + qs else ""}")
            .apply(RequestOptions().placeholder(R.drawable.default_deal).centerCrop().dontAnimate().dontTransform())
            .into(this)
}

/**
 * Stops the loader animation that the image shows, if it shows one.
 */
fun ImageView.pauseAnimation() {
    (drawable as? AnimationDrawable)?.stop()
}

/**
 * Counterpart of pauseAnimation, with no effect unless the drawable is an AnimationDrawable.
 */
fun ImageView.resumeAnimation() {
    (drawable as? AnimationDrawable)?.start()
}
