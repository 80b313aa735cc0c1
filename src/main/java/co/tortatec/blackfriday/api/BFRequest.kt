/*
 * Builds calls to the app's JSON API on top of JsonRequest, prefixing each path with the api_url
 * string resource. The shorter constructors pick GET or a form POST, and send with one callback
 * passes no error listener. Each outgoing request adds the stored auth token as a header when the
 * token is not empty. Each network response that carries a non-empty token header replaces the
 * stored token, which lives in shared preferences and so survives restarts.
 */
package co.tortatec.blackfriday.api

import android.content.Context

import co.tortatec.blackfriday.R

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.delegates.SharedPreferencesDelegate
import com.solvalor.kotlin.android.volley.JsonRequest

import kotlin.reflect.KClass

/**
 * A call of the app's JSON API: path is relative to the api_url setting. Signed in, the request
 * carries the auth token; a token that the server hands back is kept.
 */
class BFRequest<T : Any>(owner: Any, method: Int, path: String, responseType: KClass<T>, errorListener: Response.ErrorListener? = null)
    : JsonRequest<T>(owner, method, BaseApplication.instance.getString(R.string.api_url) + path, responseType, errorListener) {

    constructor(owner: Any, path: String, responseType: KClass<T>) : this(owner, Request.Method.GET, path, responseType)

    /**
     * A form POST of body.
     */
    constructor(owner: Any, path: String, body: Map<String, String?>, responseType: KClass<T>) : this(owner, Request.Method.POST, path, responseType) {
        bodyMap(body)
    }

    fun send(callback: (response: T) -> Unit) = send(callback, null)

    /**
     * Suggestion payloads need their own adapter to be parsed, and every other type uses Gson's
     * defaults.
     */
    override fun newGson(): Gson = GsonBuilder()
            .registerTypeAdapter(Suggestion.Payload::class.java, Suggestion.Payload.TypeAdapter())
            .create()

    override fun getHeaders(): MutableMap<String, String> {
        val headers = super.getHeaders()
        if (authToken.isNotEmpty()) {
            headers[AUTH_HEADER] = authToken
        }
        return headers
    }

    override fun onNetworkResponse(response: NetworkResponse) {
        // A missing or empty header leaves the stored token as it was, so answers that return no
        // token keep the session.
        response.headers?.get(AUTH_HEADER)?.takeIf { it.isNotEmpty() }?.let { authToken = it }
    }

    companion object {
        const val AUTH_HEADER = "X-Auth-Token"

        private var savedAuthToken by SharedPreferencesDelegate("bf_request", "")

        /**
         * Empty when signed out.
         */
        var authToken: String
            get() = savedAuthToken ?: ""
            set(value) {
                savedAuthToken = value
            }

        fun newRequestQueue(ctx: Context): RequestQueue = RequestQueue(BFCache, BasicNetwork(HurlStack()))
    }
}
