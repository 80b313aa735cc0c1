/*
 * Fires a GET whose reply is ignored: every parse yields an empty-string success with no cache
 * entry.
 */
package com.solvalor.kotlin.android.volley

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response

class BlackholeRequest(url: String) : BasicRequest<String>("", Request.Method.GET, url) {

    override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
        return Response.success("", null)
    }
}
