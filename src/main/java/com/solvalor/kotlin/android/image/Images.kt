package com.solvalor.kotlin.android.image

import com.android.volley.toolbox.ImageLoader
import com.solvalor.kotlin.android.BitmapLruCache
import com.solvalor.kotlin.android.PersistentLruCache
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.volley.Requests

import java.io.File

object Images {
    /**
     * Loads through the app's request queue, caching bitmaps in memory and on disk.
     */
    val imageLoader: ImageLoader by lazy {
        val cacheDir = File(BaseApplication.instance.cacheDir, "images")
        ImageLoader(Requests.getRequestQueue(), BitmapLruCache(cacheDir, PersistentLruCache.defaultMemSizeKB(), 50L * 1024 * 1024))
    }
}
