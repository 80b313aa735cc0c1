package com.solvalor.kotlin.android

import android.net.Uri

object DiskLruCacheUtil {

    private val SANITIZE_FILENAME = Regex("[^a-z0-9_-]+")

    fun safeKey(key: Any): String {
        val uri = Uri.parse(key.toString())
        // DiskLruCache keys allow only [a-z0-9_-]. Only the URI path is used, e.g. "/img/A.png"
        // becomes "-img-png".
        val sanitizedKey = SANITIZE_FILENAME.replace(uri.path!!, "-")
        return sanitizedKey.substring(0, Math.min(sanitizedKey.length, 31)) + "-" + Crypto.md5(sanitizedKey)
    }
}
