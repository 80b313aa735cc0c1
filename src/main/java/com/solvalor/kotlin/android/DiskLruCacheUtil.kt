package com.solvalor.kotlin.android

import android.net.Uri

object DiskLruCacheUtil {

    private val SANITIZE_FILENAME = Regex("[^a-z0-9_-]+")

    fun safeKey(key: Any): String {
        val uri = Uri.parse(key.toString())
        // DiskLruCache keys allow only [a-z0-9_-]. The URI path gives a readable prefix, e.g.
        // "/img/A.png" becomes "-img-png"; the whole key's digest keeps keys apart, as Volley's keys
        // ("0:url", "#W0#H0#S7url") are no plain URLs and may have no path.
        val sanitizedKey = SANITIZE_FILENAME.replace(uri.path ?: "", "-")
        return sanitizedKey.substring(0, Math.min(sanitizedKey.length, 31)) + "-" + Crypto.md5(key.toString())
    }
}
