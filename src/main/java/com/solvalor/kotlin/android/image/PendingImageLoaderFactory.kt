package com.solvalor.kotlin.android.image

import android.view.View

object PendingImageLoaderFactory {

    fun load(view: View, url: String): SimplePendingImageLoader = SimplePendingImageLoader(view).load(url)

    /**
     * A width or height of -1 is taken from the view once it is laid out.
     */
    fun loadWithSize(view: View, w: Int, h: Int, urlWithSize: (Int, Int) -> String?): SizedPendingImageLoader =
            SizedPendingImageLoader(view).width(w).height(h).loadWithSize(urlWithSize)
}
