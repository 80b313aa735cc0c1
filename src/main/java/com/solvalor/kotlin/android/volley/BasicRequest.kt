package com.solvalor.kotlin.android.volley

import android.os.Build
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.solvalor.kotlin.android.Device

import java.net.URLEncoder
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * With no error listener given, a ClosureErrorListener wrapping owner is installed. Only that
 * default lets send() attach an error lambda later.
 */
abstract class BasicRequest<ResponseType>(protected val owner: Any, method: Int, url: String, errorListener: Response.ErrorListener? = null) : Request<ResponseType>(method, url, errorListener ?: ClosureErrorListener(owner)) {
    protected var mRequestBody: String? = null
    private var mContentType: String? = null
    // Hold a strong reference to the lambda response callback
    private var mListener: Response.Listener<ResponseType>? = null
    protected val headerMap = HashMap<String, String>()

    private val tags = HashMap<String, Any>()

    /**
     * Send this request
     *
     * @param callback The callback to handle the response
     * @param errorListener The callback to handle errors, or null for default
     */
    fun send(callback: (response: ResponseType) -> Unit, errorListener: ((error: VolleyError) -> Unit)? = null): BasicRequest<ResponseType> {
        mListener = ClosureResponseListener(callback)
        // Takes effect only when the constructor got no error listener. Passing null clears an
        // earlier lambda, so errors fall back to owner or the log.
        setErrorListener(errorListener)
        // Owner becomes the queue tag, so Requests.cancelPendingRequests(owner) cancels this
        // request.
        Requests.addToRequestQueue(this, owner)
        return this
    }

    /**
     * Store an arbitrary tag (Object, SKU Object) with this request
     *
     * @param name A unique string name for the tag
     * @param value An arbitrary object
     */
    fun tag(name: String, value: Any): BasicRequest<ResponseType> {
        // A name already present has its value replaced.
        tags[name] = value
        return this
    }

    /**
     * Replace or add a header to the request
     *
     * @param name The header name
     * @param value The header value
     */
    fun header(name: String, value: String): BasicRequest<ResponseType> {
        headerMap[name] = value
        return this
    }

    /**
     * Change the content type of the request
     *
     * @param contentType The content type
     */
    fun contentType(contentType: String): BasicRequest<ResponseType> {
        mContentType = contentType

        return this
    }

    /**
     * Set the raw body of the request
     *
     * @param body The raw string to pass as the body of the request
     */
    fun bodyString(body: String): BasicRequest<ResponseType> {
        // Sets the form type, so call contentType() afterwards to send another type.
        contentType(Requests.TYPE_FORM)
        mRequestBody = body

        return this
    }

    /**
     * Set the HTTP form POST data of the request
     *
     * @param body A map of keys and values to encode into the request
     */
    fun bodyMap(body: Map<String, String?>): BasicRequest<ResponseType> {
        contentType(Requests.TYPE_FORM)
        // Example: {"a": "x y", "b": "1&2"} gives "a=x+y&b=1%262". A null value is sent empty, and
        // an empty map gives an empty body.
        mRequestBody = body.entries.map { "${URLEncoder.encode(it.key, "utf8")}=${URLEncoder.encode(it.value ?: "", "utf8")}" }.joinToString("&")

        return this
    }

    override fun getBodyContentType(): String {
        // Falls back to Volley's default when contentType() was never called.
        return mContentType ?: super.getBodyContentType()
    }

    override fun getBody(): ByteArray? {
        // Kotlin encodes the body as UTF-8. With no body, Volley's default body is used, which is
        // null when the request has no params.
        return mRequestBody?.toByteArray() ?: super.getBody()
    }

    override fun getHeaders(): MutableMap<String, String> {
        // These keys are rewritten on every call, overriding same-named values from header(). The
        // returned map is headerMap itself, not a copy.
        headerMap["X-UUID"] = Device.UUID
        // A language code shorter than two characters makes substring throw.
        headerMap["X-User-Locale"] = Locale.getDefault().language.substring(0, 2)
        headerMap["X-User-Language"] = Locale.getDefault().language
        headerMap["X-User-Timezone"] = DateTimeZone.getDefault().id
        // Milliseconds to hours as a double: -18,000,000 ms gives "-5.0", 19,800,000 ms gives
        // "5.5".
        headerMap["X-User-Timezone-Offset"] = "${(DateTimeZone.getDefault().getOffset(DateTime.now()) / (1000.0 * 60.0 * 60.0))}"
        headerMap["X-Device-Name"] = Build.MODEL
        headerMap["X-Device-Version"] = Build.VERSION.RELEASE
        headerMap["X-Device-Model"] = Device.MODEL
        headerMap["X-Device-Platform"] = "Android OS"

        return headerMap
    }

    override fun deliverResponse(response: ResponseType) {
        // Nothing is delivered if send() was never called.
        mListener?.onResponse(response)
    }

    class ClosureResponseListener<ResponseType>(private val callback: (response: ResponseType) -> Unit): Response.Listener<ResponseType> {

        override fun onResponse(response: ResponseType) {
            callback(response)
        }
    }

    /**
     * Error order: the lambda if set, else owner when it is an ErrorListener, else a log line.
     */
    class ClosureErrorListener(val owner: Any? = null) : Response.ErrorListener {
        var listener: ((VolleyError) -> Unit)? = null

        override fun onErrorResponse(error: VolleyError) {
            // invoke returns Unit, never null, so the fallback runs only when no lambda is set.
            listener?.invoke(error) ?: if (owner is Response.ErrorListener) {
                owner.onErrorResponse(error)
            } else {
                Log.e("BasicRequest.ClosureErrorListener", "Uncaught Error!", error)
            }
        }
    }

    fun setErrorListener(errorListener: ((error: VolleyError) -> Unit)?) {
        val oldListener = this.errorListener

        if (oldListener is ClosureErrorListener) {
            oldListener.listener = errorListener
        }
    }
}
