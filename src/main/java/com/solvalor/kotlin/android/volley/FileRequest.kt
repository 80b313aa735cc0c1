/*
 * Downloads a response body into a File the caller supplies, and hands that same File to the
 * listener set through send. Parsing copies the raw response bytes into the file. A failed write
 * becomes a ParseError, and both streams are closed whatever the outcome.
 */
package com.solvalor.kotlin.android.volley

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileRequest(owner: Any, method: Int, url: String, protected val outputFile: File, errorListener: Response.ErrorListener? = null) : BasicRequest<File>(owner, method, url, errorListener) {

    /**
     * Shorthand for a GET with the default error handling.
     */
    constructor(owner: Any, url: String, outputFile: File) : this(owner, Request.Method.GET, url, outputFile)

    override fun parseNetworkResponse(response: NetworkResponse): Response<File> {
        var ins: InputStream? = null
        var outs: FileOutputStream? = null

        try {
            ins = ByteArrayInputStream(response.data)
            outs = FileOutputStream(outputFile)

            // Copies in 2048-byte chunks; read returns -1 only once every response byte has been
            // consumed.
            val buffer = ByteArray(2048)

            var inByte = ins.read(buffer)

            while (-1 != inByte) {
                outs.write(buffer, 0, inByte)
                inByte = ins.read(buffer)
            }

            return Response.success(outputFile, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: IOException) {
            e.printStackTrace()
            // Charset name reduced to letters and digits, e.g. "UTF-8" becomes "UTF8"
            val charset = HttpHeaderParser.parseCharset(response.headers)?.replace(Regex("[^a-zA-Z0-9]+"), "") ?: ""
            // With a UTF-8 charset the error wraps the response, so listeners can see its status
            // and body; otherwise the IOException is wrapped.
            if (charset.contains("utf8", true)) {
                return Response.error(ParseError(response))
            }
            return Response.error(ParseError(e))
        } finally {
            // A failure while closing is ignored, so it cannot replace the result returned above.
            try {
                ins?.close()
            } catch (e: IOException) {
            }
            try {
                outs?.close()
            } catch (e: IOException) {
            }
        }
    }
}
