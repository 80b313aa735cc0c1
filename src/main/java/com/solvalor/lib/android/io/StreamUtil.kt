/*
 * Moves data between files and streams: objects go to and from JSON files through Gson, strings go
 * to and from files as bytes, and streams are copied through a buffer taken from BufferPool, with
 * optional percentage callbacks. The file helpers log or print their failures and return null or
 * false instead of throwing, while copy and copyWithProgress pass IOException on to the caller.
 * Each buffer taken is released in a finally block, so it is released even when a read or write
 * throws. percentProgress supplies the percentage that copyWithProgress reports.
 */
package com.solvalor.lib.android.io

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object StreamUtil {

    val tag: String = StreamUtil::class.java.simpleName

    @JvmOverloads
    fun <T> readObject(f: File, cls: Class<T>, onExceptionDelete: Boolean = false): T? {
        if (!f.exists()) {
            return null
        }
        var fr: FileReader? = null
        try {
            fr = FileReader(f)
            val gson = Gson()
            return gson.fromJson(fr, cls)
        } catch (e: IOException) {
            Log.e(tag, "", e)
        } catch (e: JsonParseException) {
            Log.e(tag, "", e)
            if (onExceptionDelete && f.delete())
                Log.i(tag, "$f deleted successfully!")
        } finally {
            try {
                fr?.close()
            } catch (e: IOException) {
                Log.e(tag, "", e)
            }
        }
        return null
    }

    @Synchronized
    fun writeObject(f: File, o: Any): Boolean {
        var fw: FileWriter? = null
        try {
            // An existing file is not recreated; FileWriter then truncates it before Gson writes.
            if (!f.exists() && !f.createNewFile()) {
                Log.e(tag, "unable to create new file!")
                return false
            }
            fw = FileWriter(f)
            val gson = Gson()
            // Nothing is flushed here; the close in finally pushes the written JSON to the file.
            gson.toJson(o, fw)
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fw?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Returns null when the file is missing or a read fails.
     */
    fun readString(file: File): String? {
        if (!file.exists()) {
            return null
        }
        var fis: FileInputStream? = null
        val buff = BufferPool.getFreeBuffer()
        try {
            fis = FileInputStream(file)
            // Bytes are gathered whole and decoded once, so no character is split between reads.
            val sb = java.io.ByteArrayOutputStream()
            while (true) {
                val read = fis.read(buff.data)
                if (read == -1) {
                    break
                }
                // each read refills the buffer from its start
                sb.write(buff.data, 0, read)
            }
            // toString decodes the gathered bytes with the platform default charset.
            return sb.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            buff.release()
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun writeString(s: String, file: File): Boolean {
        var fos: FileOutputStream? = null
        try {
            if (!file.exists() && !file.createNewFile()) {
                Log.e(tag, "unable to create new file")
                return false
            }
            fos = FileOutputStream(file)
            // toByteArray encodes as UTF-8.
            fos.write(s.toByteArray())
            fos.flush()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    @Throws(IOException::class)
    fun copy(`is`: InputStream, os: OutputStream) {
        // Passing a null Progress and a zero length makes copyWithProgress copy without reporting
        // anything.
        copyWithProgress(`is`, os, null, 0L)
    }

    @Throws(IOException::class)
    fun copyWithProgress(`is`: InputStream, os: OutputStream, p: Progress?, contentLength: Long) {
        // avoid division by zero when the length is unknown
        val length = if (contentLength <= 0) 1L else contentLength
        var total = 0L
        val buff = BufferPool.getFreeBuffer()
        try {
            while (true) {
                val read = `is`.read(buff.data)
                if (read == -1) {
                    break
                }
                os.write(buff.data, 0, read)
                total += read
                // Example: after 512 of 2048 bytes this reports 512 * 100 / 2048 = 25. An unknown
                // length reports nothing, as no percentage can be given.
                if (contentLength > 0) p?.onProgress(percentProgress(total, length))
            }
        } finally {
            buff.release()
        }
    }

    /**
     * Widening to Long before multiplying keeps progress * 100 from overflowing Int; for example,
     * 30,000,000 * 100 fits only as a Long. A contentLength of zero throws ArithmeticException.
     */
    fun percentProgress(progress: Int, contentLength: Int): Int {
        return (progress.toLong() * 100 / contentLength).toInt()
    }

    fun percentProgress(progress: Long, contentLength: Long): Int {
        // Integer division truncates, so 1 byte of 3 reports 33. The caller must keep
        // contentLength above zero, as copyWithProgress does.
        return (progress * 100 / contentLength).toInt()
    }
}
