/*
 * Passes network requests to the shared volley queue with shared as their owner, and cancels all
 * pending requests for that same owner. It also loads an image into a view, only when both are
 * non-null.
 */
package com.solvalor.kotlin.android.helper

import android.view.View
import com.android.volley.Request
import com.solvalor.kotlin.android.image.PendingImageLoaderFactory
import com.solvalor.kotlin.android.volley.Requests

class HttpHelper(shared: Any) : BaseHelper(shared) {

    fun cancelAll() {
        Requests.cancelPendingRequests(shared)
    }

    fun request(req: Request<out Any>) {
        Requests.addToRequestQueue(req, shared)
    }

    fun image(v: View?, url: String?) {
        if(v != null && url != null) {
            PendingImageLoaderFactory.load(v, url)
        }
    }

}
