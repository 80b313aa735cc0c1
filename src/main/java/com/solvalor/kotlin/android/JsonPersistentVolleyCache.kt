/*
 * A Volley disk cache that keeps only responses whose Content-Type header contains
 * "application/json". The body is stored as text in the body slot of the entry. readBody reads
 * that slot back as a string and encodes it to bytes with Kotlin's default UTF-8. writeBody
 * streams the raw bytes into the editor's slot.
 */
package com.solvalor.kotlin.android

import com.android.volley.Cache
import com.crashlytics.android.Crashlytics
import com.jakewharton.disklrucache.DiskLruCache
import com.solvalor.lib.android.io.StreamUtil
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

open class JsonPersistentVolleyCache(cacheDir: File) : PersistentVolleyCache(cacheDir) {
    override fun shouldCache(entry: Cache.Entry): Boolean {
        // A response with no Content-Type header is not cached. Because contains is used, a value
        // such as "application/json; charset=utf-8" still matches.
        return entry.responseHeaders["Content-Type"]?.contains("application/json") ?: false
    }

    @Throws(IOException::class)
    override fun readBody(snap: DiskLruCache.Snapshot?, index: Int): ByteArray? {
        return snap?.getString(index)?.toByteArray()
    }

    @Throws(IOException::class)
    override fun writeBody(data: ByteArray, editor: DiskLruCache.Editor, index: Int) {
        val istream = ByteArrayInputStream(data)
        val ostream = editor.newOutputStream(index)

        try {
            StreamUtil.copy(istream, ostream)
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.logException(e)
        } finally {
            // The stream is closed whether or not the copy worked. Copy errors are logged instead
            // of rethrown, so the caller goes on to commit.
            ostream.close()
        }

    }
}
