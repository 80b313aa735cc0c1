/*
 * Stores cache values on disk as JSON strings through Gson and decodes them back as vclass.
 * Subclasses can override newGson to change serialization; a fresh Gson is created for each read
 * and write.
 */
package com.solvalor.kotlin.android

import com.google.gson.Gson
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException
import kotlin.reflect.KClass

open class JsonPersistentLruCache<K : Any, V : Any>(
        val vclass: KClass<V>,
        cacheDir: File,
        maxSize: Int,
        diskCacheSize: Long) : PersistentLruCache<K, V>(cacheDir, maxSize, diskCacheSize) {

    @Throws(IOException::class)
    override fun writeToDisk(value: V?, editor: DiskLruCache.Editor, index: Int) {
        // A null value leaves the editor's entry untouched.
        value ?: return

        editor[index] = newGson().toJson(value)
    }

    @Throws(IOException::class)
    override fun readFromDisk(snap: DiskLruCache.Snapshot, index: Int): V? {
        return newGson().fromJson<V>(snap.getString(index), vclass.java)
    }

    protected open fun newGson(): Gson {
        return Gson()
    }
}
