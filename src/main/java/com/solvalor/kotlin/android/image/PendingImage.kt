package com.solvalor.kotlin.android.image

import com.android.volley.toolbox.ImageLoader.ImageContainer

/**
 * One image load bound to a view; cancelling it cancels its request.
 */
open class PendingImage {
    private var container: ImageContainer? = null

    var isCanceled = false
        private set

    fun setImage(container: ImageContainer) {
        this.container = container
    }

    open fun cancel() {
        isCanceled = true
        container?.cancelRequest()
    }
}
