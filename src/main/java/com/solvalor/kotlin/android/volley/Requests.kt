/*
 * Holds one shared Volley queue and tags each added request, so pending requests can be cancelled
 * by owner.
 */
package com.solvalor.kotlin.android.volley

import com.android.volley.Request
import com.android.volley.RequestQueue

object Requests {

    val TYPE_JSON = "application/json"
    val TYPE_FORM = "application/x-www-form-urlencoded"

    private var mRequestQueue: RequestQueue? = null

    /**
     * Only the first call takes effect; getRequestQueue throws NullPointerException until this has
     * been called.
     */
    fun init(requestQueue: RequestQueue) {
        if (mRequestQueue == null) {
            mRequestQueue = requestQueue
        }
    }

    fun getRequestQueue(): RequestQueue {
        return mRequestQueue!!
    }

    fun <T> addToRequestQueue(req: Request<T>, tag: Any) {
        // use the tag's class name if the tag is not a string
        req.tag = if (tag is String) tag else tag.javaClass.canonicalName
        getRequestQueue().add(req)
    }

    fun cancelPendingRequests(tag: Any) {
        if (mRequestQueue != null) {
            // Cancels every pending request with a matching tag, so requests from all owners of
            // the same class are cancelled together.
            mRequestQueue?.cancelAll(if (tag is String) tag else tag.javaClass.canonicalName)
        }
    }
}
