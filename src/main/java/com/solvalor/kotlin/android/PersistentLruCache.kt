package com.solvalor.kotlin.android

import android.content.Context
import android.support.v4.util.LruCache
import android.util.Log
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException

/**
 * Pretty quick and dirty LruCache extension that allows persistence using disk.
 *
 * Note, this guy does not throw exceptions. If retrieval/saving from the disk cache fails
 * it simply fails quietly.
 */

open class PersistentLruCache<K : Any, V: Any>(private val cacheDir: File, maxSize: Int, diskCacheSize: Long) : LruCache<K, V>(maxSize) {
    // can override this to call a whole different source
    @Throws(IOException::class)
    protected open fun readFromDisk(snap: DiskLruCache.Snapshot, index: Int): V? {
        // Returning null here means fetch never refills the memory cache from disk unless a
        // subclass overrides this.
        return null
    }

    // can override this to write to whatever source you want
    @Throws(IOException::class)
    protected open fun writeToDisk(value: V?, editor: DiskLruCache.Editor, index: Int) {
        // do nothing by default
    }

    /**
     * Default aggressive memory size.
     */

    companion object {
        /**
         * The disk cache is opened with one value per entry, so this is the only valid index.
         */
        val DEFAULT_DISK_CACHE_INDEX = 0

        fun defaultMemSizeKB(): Int {
            // e.g. a 256 MB heap is 262144 KB, and one eighth of it, 32768 KB, is returned.
            val maxMemoryKB = (Runtime.getRuntime().maxMemory() / 1024).toInt()
            return maxMemoryKB / 8
        }

        fun externalCacheDir(ctx: Context, subdir: String): File {
            return File(ctx.externalCacheDir, subdir)
        }
    }

    /**
     * Must come before diskCache below, because init blocks and property initialisers run in
     * declaration order. A failure to create the directory is only logged.
     */
    init {
        if (!cacheDir.exists())
            if (!cacheDir.mkdirs())
                Log.e("PersistentLruCache", "Unable to create cache dir: ${cacheDir.absolutePath}")
    }

    /**
     * DiskLruCache discards existing entries when the stored app version differs, so a new version
     * code starts with an empty disk cache.
     */
    protected val diskCache = DiskLruCache.open(cacheDir, Device.VERSION_CODE, 1, diskCacheSize)

    protected open fun safeCacheKey(key: K): String {
        return DiskLruCacheUtil.safeKey(key)
    }

    /**
     * Fetch an item from the cache (and disk if necessary)
     *
     * @return the value if it's cached in memory.
     */

    fun fetch(key: K): V? {
        // On a memory miss this returns null at once; the disk value is put into memory on
        // completion, so only a later fetch sees it.
        val memV = get(key)

        // check disk cache if not in mem cache
        if (memV == null) {
            Async.task { context: Context, _: K? ->
                    val safeKey = safeCacheKey(key)

                    try {
                        diskCache.get(safeKey)?.use { readFromDisk(it, DEFAULT_DISK_CACHE_INDEX) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
            }.complete { ctx: Context, result: V? ->
                if (result != null) {
                    // keep the value loaded from disk in the memory cache
                    put(key, result)
                }
            }.start(key)

        }

        return memV
    }

    /**
     * put an item into the memory cache and queue a write to disk
     */

    fun save(key: K, value: V) {
        super.put(key, value)

        Async.kickoff { context: Context, pair: Pair<K, V>? ->
            val safeKey = safeCacheKey(pair?.first ?: throw NullPointerException())

            try {
                // A key already on disk is not rewritten; only the memory copy takes the new
                // value.
                if (diskCache.get(safeKey)?.apply { close() } == null) {
                    // edit returns null while another edit of the same key is open, and the write
                    // is then skipped.
                    diskCache.edit(safeKey)?.apply {
                        try {
                            writeToDisk(pair!!.second, this, DEFAULT_DISK_CACHE_INDEX)
                            commit()
                        } finally {
                            // A failed write leaves the key free for a later save.
                            abortUnlessCommitted()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start(Pair<K, V>(key, value))
    }
}
