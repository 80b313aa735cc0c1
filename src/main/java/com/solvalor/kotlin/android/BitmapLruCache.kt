/*
 * Adapts a memory and disk LRU cache of bitmaps to Volley's ImageLoader.ImageCache. getBitmap maps
 * to fetch and putBitmap maps to save. The class also supplies the entry size and the disk
 * encoding hooks that the base cache calls.
 */
package com.solvalor.kotlin.android

import android.graphics.Bitmap
import com.android.volley.toolbox.ImageLoader
import com.jakewharton.disklrucache.DiskLruCache
import com.solvalor.kotlin.android.bitmap.BitmapDecoder
import com.solvalor.kotlin.android.extensions.writeToStream
import java.io.File
import java.io.IOException

open class BitmapLruCache(cacheDir: File, memoryCacheSizeKB: Int, diskCacheSize: Long)
    : PersistentLruCache<String, Bitmap>(cacheDir, memoryCacheSizeKB, diskCacheSize), ImageLoader.ImageCache {

    public final override fun sizeOf(key: String, value: Bitmap): Int {
        // The size is in KB to match memoryCacheSizeKB; for example, 400 rows of 1600 bytes gives
        // 640000 / 1024 = 625.
        return value.rowBytes * value.height / 1024
    }

    override fun getBitmap(url: String): Bitmap? {
        return fetch(url)
    }

    override fun putBitmap(url: String, bitmap: Bitmap) {
        save(url, bitmap)
    }

    @Throws(IOException::class)
    override fun writeToDisk(value: Bitmap?, editor: DiskLruCache.Editor, index: Int) {
        // A null value writes nothing to that index.
        value?.let {
            val stream = editor.newOutputStream(index)
            it.writeToStream(stream)
        }
    }

    override fun readFromDisk(snap: DiskLruCache.Snapshot, index: Int): Bitmap? {
        return BitmapDecoder.decodeAsIs(snap.getInputStream(index))
    }
}
