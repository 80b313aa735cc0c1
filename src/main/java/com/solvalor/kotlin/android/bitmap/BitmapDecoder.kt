package com.solvalor.kotlin.android.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

import com.crashlytics.android.Crashlytics

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

object BitmapDecoder {


  /**
   * Apply the sample size needed for the requested dimensions to the bitmap load
   */
  fun applyDimensions(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int) {
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
  }

  /**
   * Doubles sampleSize until the long side divided by it falls below reqSize. For example, a long
   * side of 400 with 100 requested gives 8, a 50 pixel side. A size of zero or less, as from a view
   * not laid out yet, keeps the full size.
   */
  private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    val w = options.outWidth
    val h = options.outHeight

    // A long side of 100 or less is halved before comparing, so 80 long with 20 requested gives 4
    // instead of 8.
    var sampleSize = 1

    // compare the longer side of the image against the matching requested dimension
    val longSide: Int
    val reqSize: Int
    // Square images use the width.
    if (w < h) {
      longSide = options.outHeight
      reqSize = reqHeight
    } else {
      longSide = options.outWidth
      reqSize = reqWidth
    }

    // small images are sampled one step further
    while (reqSize > 0 && (if (longSide <= 100) longSide / sampleSize / 2 else longSide / sampleSize) >= reqSize) {
      sampleSize *= 2
    }

    return sampleSize
  }

  /**
   * Read the bitmap bounds into a fresh options object
   */
  @Throws(FileNotFoundException::class)
  fun optimizeBitmapOptions(f: File): BitmapFactory.Options {
    val o = BitmapFactory.Options()

    // The bounds-only pass fills outWidth and outHeight without allocating pixels. The flag is
    // then cleared so these options decode the full image.
    o.inJustDecodeBounds = true
    FileInputStream(f).use { BitmapFactory.decodeStream(it, null, o) }
    o.inJustDecodeBounds = false

    return o
  }


  /**
   * Decode a file to a bitmap at the required dimensions (or less)
   */
  @Throws(FileNotFoundException::class)
  fun decode(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
    val o = optimizeBitmapOptions(file)
    applyDimensions(o, reqWidth, reqHeight)
    // A new stream is opened because the bounds pass consumed the first one.
    return FileInputStream(file).use { BitmapFactory.decodeStream(it, null, o) }
  }

  fun decodeSafe(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
    try {
      return decode(file, reqWidth, reqHeight)
    } catch (e: FileNotFoundException) {
      e.printStackTrace()
    } catch (e: OutOfMemoryError) {
      Crashlytics.logException(e)
      e.printStackTrace()
    }

    return null
  }

  /**
   * Decode a file to a bitmap at the current dimensions of the ImageView
   */
  fun decodeSafe(file: File, iv: ImageView): Bitmap? {
    // An ImageView that has not been laid out yet reports 0 for its width or height.
    return decodeSafe(file, iv.width, iv.height)
  }

  fun decodeAsIs(input: InputStream): Bitmap? {
    return BitmapFactory.decodeStream(input)
  }

}
