package com.solvalor.kotlin.android.extensions

import android.graphics.Bitmap

import com.solvalor.kotlin.android.bitmap.BitmapDecoder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/** Writes the bitmap to the specified file; creates the file as necessary */
fun Bitmap.writeFile(file:File) {
    var stream:FileOutputStream? = null
    try {
        if (!file.exists() && !file.createNewFile()) {
            throw IOException("Unable to create new file: ${file.absolutePath}")
        }

        stream = FileOutputStream(file)
        writeToStream(stream)
    } finally {
        // A close failure is only printed, so it never replaces an exception thrown while writing.
        try { stream?.close() } catch (e:IOException) { e.printStackTrace() }
    }
}

/** Writes the bitmap to an open [OutputStream]; closing the stream must be handled by the caller */
fun Bitmap.writeToStream(out:OutputStream) {
    // PNG is lossless, so the quality value 100 has no effect on the output.
    compress(Bitmap.CompressFormat.PNG, 100, out)
}

/** Reads a Bitmap from a [File] */
fun File.readBitmap(reqWidth: Int, reqHeight: Int): Bitmap? {
    return BitmapDecoder.decodeSafe(this, reqWidth, reqHeight)
}
