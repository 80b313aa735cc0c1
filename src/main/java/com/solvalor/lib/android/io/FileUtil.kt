/*
 * Provides helpers for files: a background copy into a directory on external storage, and size
 * calculations over a file or directory tree. The size functions count a missing file as 0 and sum
 * directories by recursion. recurseFiles also reports a running byte total to a FileRecursor for
 * each regular file, in depth-first order. Copy failures are logged with getError's banner instead
 * of being thrown.
 */
package com.solvalor.lib.android.io

import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {
    val tag = FileUtil::class.java.simpleName


    // /////////////////////////////////////////////////////////////////////////
    //                             Public Functions
    // /////////////////////////////////////////////////////////////////////////
    fun copyToSdCard(subDir: String, filename: String) {
        // The copy runs on an AsyncTask worker, so copyToSdCard returns before the copy starts or
        // finishes, and it reports nothing back to the caller.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void): Void? {

                val status = Environment.getExternalStorageState()

                // Copies only when storage is mounted or shared; any other state is logged and the
                // copy is skipped.
                if (Environment.MEDIA_MOUNTED == status || Environment.MEDIA_SHARED == status) {
                    val sdCard = Environment.getExternalStorageDirectory()
                    val original = File(filename)

                    val fileDir = File(sdCard, subDir)
                    // The copy keeps the source's file name under external storage/subDir. subDir
                    // is not created here, so createNewFile throws if it is missing, and the outer
                    // catch logs that error.
                    val copy = File(fileDir, original.name)

                    try {
                        // An existing copy is removed first, so createNewFile can succeed and
                        // produce a fresh file.
                        if (copy.exists()) {
                            copy.delete()
                        }
                        if (copy.createNewFile()) {
                            try {
                                val input = FileInputStream(original)
                                val output = FileOutputStream(copy)

                                // Copies in 3 KB chunks until read returns -1 at the end of the
                                // file.
                                val buffer = ByteArray(1024 * 3)
                                var read = input.read(buffer)
                                while (read != -1) {
                                    output.write(buffer, 0, read)
                                    read = input.read(buffer)
                                }
                                input.close()

                                try {
                                    output.flush()
                                    output.close()
                                } catch (e: IOException) {
                                    Log.e(tag, "UNABLE TO FLUSH OR CLOSE FILE: " + original.absoluteFile, e)
                                }
                            } catch (ie: FileNotFoundException) {
                                Log.e(tag, getError("UNABLE TO COPY FILE"), ie)
                            }
                        } else {
                            Log.e(tag, getError("UNABLE TO CREATE FILE: " + copy.absoluteFile))
                        }
                    } catch (e: IOException) {
                        Log.e(tag, getError("UNABLE TO CREATE FILE: " + copy.absoluteFile), e)
                    }
                } else {
                    Log.e(tag, getError("MEDIA NOT MOUNTED: " + status))
                }
                return null
            }
        }.execute()
    }

    /**
     * Returns one size per direct child, in listFiles order, with directories sized recursively.
     * Returns null when file is null, missing or no directory.
     */
    fun getFileSizes(file: File?): LongArray? {
        if (null != file && file.exists()) {
            val files: Array<File> = file.listFiles() ?: return null
            val fileSizes = LongArray(files.size)
            var i = 0
            for (f in files) {
                fileSizes[i++] = getFileSize(f)
            }
            return fileSizes
        } else {
            return null
        }
    }

    /**
     * Works like getFileSizes but adds one extra slot at the end holding the sum; e.g. children of
     * 3 and 5 bytes give [3, 5, 8].
     */
    fun getFileSizesWithTotal(file: File?): LongArray? {
        if (null != file && file.exists()) {
            return getFileSizesWithTotal(file.listFiles())
        } else {
            return null
        }
    }

    fun getFileSizesWithTotal(files: Array<File>?): LongArray? {
        if (files == null) {
            return null
        }
        // An empty array yields [0], which is just the total slot.
        val fileSizes = LongArray(files.size + 1)
        fileSizes[files.size] = 0L
        for (i in files.indices) {
            fileSizes[i] = getFileSize(files[i])
            fileSizes[files.size] += fileSizes[i]
        }
        return fileSizes
    }

    /**
     * Missing paths count as 0, plain files as their length, and directories as the recursive sum
     * of their contents.
     */
    fun getFileSize(file: File): Long {
        if (!file.exists()) {
            return 0
        }
        if (!file.isDirectory()) {
            return file.length()
        } else {
            var length: Long = 0
            for (f in file.listFiles()!!) {
                if (f.isDirectory()) {
                    length += getFileSize(f)
                } else {
                    length += f.length()
                }
            }
            return length
        }
    }

    /**
     * In a directory, each regular file adds its length to totalSize, and forFile receives the new
     * total. E.g. starting at 0 with files a of 10 bytes and b of 5 bytes, it calls forFile(a, 10)
     * and forFile(b, 15), then returns 15.
     */
    fun recurseFiles(dir: File, totalSize: Long, recursor: FileRecursor): Long {
        var totalSize = totalSize
        if (!dir.exists()) {
            return 0
        }
        // A plain file passed as dir returns only its own length, without adding totalSize and
        // without calling the callback.
        if (!dir.isDirectory()) {
            return dir.length()
        } else {
            for (f in dir.listFiles()!!) {
                if (f.isDirectory()) {
                    // the recursive call returns the running total including this directory
                    totalSize = recurseFiles(f, totalSize, recursor)
                } else {
                    totalSize += f.length()
                    recursor.forFile(f, totalSize)
                }
            }
            return totalSize
        }
    }

    /**
     * Pads the message with asterisk banners so it stands out in the log.
     */
    internal fun getError(message: String): String {
        return "****************           $message           ****************"
    }

    /**
     * Receives each regular file together with the running byte total that includes that file.
     */
    interface FileRecursor {
        fun forFile(f: File, totalLength: Long)
    }
}
