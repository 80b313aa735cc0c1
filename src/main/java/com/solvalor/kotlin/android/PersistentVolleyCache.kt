/*
 * Implements Volley's Cache on a DiskLruCache. Each entry has four slots: headers as JSON, body,
 * hard expiry and soft expiry. Subclasses choose what to store through shouldCache, and how bodies
 * are stored through readBody and writeBody; the base versions cache nothing. put stamps the
 * expiry times relative to now, and get returns an entry only while it is fresh. get, put and
 * remove all call initCache first, which reopens the disk cache if it is closed.
 */
package com.solvalor.kotlin.android

import android.util.Log
import com.android.volley.Cache
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

open class PersistentVolleyCache(private val cacheDir: File) : Cache {

    private var diskCache: DiskLruCache? = null
    /**
     * A diskCache that was never opened counts as closed, so initCache's guard still opens it.
     */
    val isClosed get() = diskCache?.isClosed ?: true

    override fun initialize() {
        log("initialize was called")
    }

    companion object {
        fun log(msg: String) {
            Log.i(PersistentVolleyCache::class.java.simpleName, msg)
        }

        val CACHE_HEADERS = 0
        val CACHE_BODY = 1
        val CACHE_TTL = 2
        val CACHE_SOFT_TTL = 3

        val CACHE_NUM_KEYS = 4

        // Milliseconds: an answer is served from disk for half a minute and dropped after a minute.
        val HARD_TTL = 60 * 1000L
        /**
         * 60000 ms hard and 30000 ms soft.
         */
        val SOFT_TTL = HARD_TTL / 2
    }

    init {
        log("diskcache=$cacheDir")
        initCache()
    }

    open fun shouldCache(entry: Cache.Entry) : Boolean {
        return false
    }

    @Throws(IOException::class)
    open fun readBody(snap: DiskLruCache.Snapshot?, index: Int) : ByteArray? {
        return null
    }

    @Throws(IOException::class)
    open fun writeBody(data: ByteArray, editor: DiskLruCache.Editor, index: Int) {

    }

    fun initCache() {
        // Opens the cache, or opens it again after clear() or an error closed it.
        if (!isClosed)
            return

        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        try {
            // The size limit is 50000000 bytes. If opening fails with FileNotFoundException,
            // diskCache stays null, and the later null-safe calls do nothing.
            this.diskCache = DiskLruCache.open(cacheDir, Device.VERSION_CODE, CACHE_NUM_KEYS, 50000000L)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

    }

    override fun clear() {
        // Deleting closes the cache, so the next initCache opens a new, empty one.
        diskCache?.delete()
    }

    override fun invalidate(key: String?, fullExpire: Boolean) {
        // A null key throws NullPointerException here, before any disk work. The same holds in
        // get, put and remove.
        val safeKey = DiskLruCacheUtil.safeKey(key!!)

        try {
            diskCache?.remove(safeKey)
        } catch (e: IllegalStateException) {
            initCache()
            Crashlytics.logException(e)
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    override fun get(key: String?): Cache.Entry? {
        val safeKey = DiskLruCacheUtil.safeKey(key!!)

        try {
            initCache()
            // use closes the snapshot even when a return inside the lambda leaves get early.
            return diskCache?.get(safeKey)?.use {snap ->
                val entry = Cache.Entry()
                val body = readBody(snap, CACHE_BODY)

                // A null body, as the base readBody always returns, is treated as a cache miss.
                if (body != null) {
                    entry.data = body

                    entry.responseHeaders = Gson().fromJson(snap.getString(
                            CACHE_HEADERS), object : TypeToken<Map<String, String>>() {

                    }.type)

                    entry.ttl = snap.getString(CACHE_TTL).toLong()
                    entry.softTtl = snap.getString(CACHE_SOFT_TTL).toLong()

                    // Example: for an entry put at time t, a read at t+40s is past the soft time,
                    // so it returns null but the entry stays. A read at t+70s is past the hard
                    // time, so the entry is removed.
                    if (entry.refreshNeeded()) {
                        if (entry.isExpired()) {
                            remove(key)
                        }

                        return null
                    }

                    return entry
                }

                null
            }
        } catch (e: IOException) {
            // A read that fails is removed, so the next get does not hit the same broken entry.
            remove(key)
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

        return null
    }

    override fun put(key: String?, entry: Cache.Entry?) {
        val safeKey = DiskLruCacheUtil.safeKey(key!!)

        entry ?: return

        var editor: DiskLruCache.Editor? = null

        if (!this.shouldCache(entry)) {
            return
        }

        try {
            initCache()

            val diskKey = safeKey
            val snap = diskCache?.get(diskKey)

            // An existing entry is edited through its snapshot. That edit returns null if the
            // entry changed or is already being edited, and then nothing is written.
            editor = if (snap == null)
                diskCache?.edit(diskKey)
            else
                snap.edit()
            snap?.close()

            if (editor == null)
                return

            editor.set(CACHE_HEADERS, Gson().toJson(entry.responseHeaders))
            // Volley's own ttl is ignored. Example: with now = 1000000, the ttl slot is 1060000
            // and the soft slot is 1030000.
            editor.set(CACHE_TTL, (System.currentTimeMillis() + HARD_TTL).toString())
            editor.set(CACHE_SOFT_TTL, (System.currentTimeMillis() + SOFT_TTL).toString())

            val data = entry.data

            writeBody(data, editor, CACHE_BODY)

            editor.commit()


        } catch (e: IllegalStateException) {
            // IllegalStateException comes from a closed cache, so the cache is reopened. This
            // put's data is not retried.
            initCache()
            Crashlytics.logException(e)
        } catch (e: IOException) {
            e.printStackTrace()
            // The entry that failed to write is removed, so a partial entry is not read later.
            remove(key)
        } finally {
            // A failed write leaves no entry locked for later edits and removes.
            editor?.abortUnlessCommitted()
        }

    }

    override fun remove(key: String?) {
        val safeKey = DiskLruCacheUtil.safeKey(key!!)

        // The hashed key is logged, not the caller's key.
        log(safeKey)

        try {
            initCache()
            diskCache?.remove(safeKey)
        } catch (e: IllegalStateException) {
            initCache()
            Crashlytics.logException(e)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }
}
