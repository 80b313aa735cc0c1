/*
 * Builds a resized variant URL for a remote image under an "/ai/WIDTHxHEIGHT" path segment.
 */
package co.tortatec.blackfriday.api

import android.net.Uri
import android.util.Log

import co.tortatec.blackfriday.R

import com.solvalor.kotlin.android.app.BaseApplication

class Image : BFObject() {
    var url: String? = null
    var preview: String? = null

    fun urlWithSize(w: Int, h: Int): String {
        var width = w
        var height = h
        // Each dimension is clamped to 2560, so 3000x400 becomes 2560x400.
        if (width > 2560) {
            Log.i("Image.urlWithSize", "WIDTH IS HUGE $width by $height")
            width = 2560
        }
        if (height > 2560) {
            Log.i("Image.urlWithSize", "HEIGHT IS HUGE $width by $height")
            height = 2560
        }
        val urlParsed = Uri.parse(url)
        // substring(12) drops "/blackfriday" and keeps the next slash. "/blackfriday/img/a.jpg" at
        // 2560x400 becomes cdn_url + "/ai/2560x400/img/a.jpg". Other URLs keep their own scheme
        // and host.
        return if (urlParsed.path!!.startsWith("/blackfriday/")) {
            val ctx = BaseApplication.instance
            ctx.getString(R.string.cdn_url) + "/ai/" + width + "x" + height + urlParsed.path!!.substring(12)
        } else {
            urlParsed.scheme + "://" + urlParsed.host + "/ai/" + width + "x" + height + urlParsed.path
        }
    }
}
