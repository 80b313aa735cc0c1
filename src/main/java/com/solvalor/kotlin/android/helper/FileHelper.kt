/*
 * Writes a bitmap as a full-quality PNG into a new temporary file in the external cache directory
 * and returns that file, or null if compressing or writing throws.
 */
package com.solvalor.kotlin.android.helper

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileHelper(shared: Any) : BaseHelper(shared) {

    fun saveBitmap(bmp: Bitmap): File? {
        // Creating the file sits outside the try, so an IOException here reaches the caller
        // instead of giving null; a null cache directory makes createTempFile use the system temp
        // directory.
        val file = File.createTempFile("file_helper", ".png", applicationContext?.externalCacheDir)
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        } finally {
            // Closing here runs on both the success and the failure path.
            try {
                output?.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return file
    }

}
