/*
 * Adds JSON handling to the basic request: bodies are serialized with Gson, and replies are
 * decoded as UTF-8 text and mapped onto the class given at construction. Subclasses must implement
 * onNetworkResponse, which sees the raw response before decoding. They may override newGson to
 * change how replies are read.
 */
package com.solvalor.kotlin.android.volley

import android.os.Build

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.solvalor.kotlin.android.Device

import java.io.UnsupportedEncodingException
import java.util.Locale

import kotlin.reflect.KClass

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

abstract class JsonRequest<ResponseType : Any>(owner: Any, method: Int, url: String, protected val responseType: KClass<ResponseType>, errorListener: Response.ErrorListener? = null): BasicRequest<ResponseType>(owner, method, url, errorListener) {

    /**
     * Built once per request from newGson, and used only for parsing responses.
     */
    private val gson = newGson()

    /**
     * A Gson to serialize and deserialize the results
     */
    open fun newGson() = Gson()

    /**
     * Set the object as a JSON body
     *
     * @param body An object that can be deserialized with Gson
     */
    fun bodyJson(body: Any): JsonRequest<ResponseType> {
        contentType(Requests.TYPE_JSON)
        // Uses a plain Gson, not the one from newGson, so custom adapters do not apply to the
        // body.
        mRequestBody = Gson().toJson(body)

        return this
    }

    override fun getHeaders(): MutableMap<String, String> {
        // super fills and returns the shared headerMap, and the same keys are set again here, so
        // the values match the base request. Offset example: a zone 5 h 30 min ahead gives
        // 19800000 / 3600000 = "5.5".
        val headers = super.getHeaders()

        headers["X-UUID"] = Device.UUID
        headers["X-User-Locale"] = Locale.getDefault().language.substring(0, 2)
        headers["X-User-Language"] = Locale.getDefault().language
        headers["X-User-Timezone"] = DateTimeZone.getDefault().id
        headers["X-User-Timezone-Offset"] = "${(DateTimeZone.getDefault().getOffset(DateTime.now()) / (1000.0 * 60.0 * 60.0))}"
        headers["X-Device-Name"] = Build.MODEL
        headers["X-Device-Version"] = Build.VERSION.RELEASE
        headers["X-Device-Model"] = Device.MODEL
        headers["X-Device-Platform"] = "Android OS"
        headers["X-App-Version"] = "3.1.27 (3082)"

        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ResponseType> {
        try {
            // Runs before decoding; only the two exceptions caught below become ParseErrors.
            onNetworkResponse(response)

            val json = String(response.data)

            return Response.success(gson.fromJson(json, responseType.java) as ResponseType,
                    HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (e: JsonSyntaxException) {
            return Response.error(ParseError(e))
        }
    }

    protected abstract fun onNetworkResponse(response: NetworkResponse)
}
