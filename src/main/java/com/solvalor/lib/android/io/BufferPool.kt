/*
 * Keeps a shared set of 8192-byte buffers that callers lease and return, and blocks a caller while
 * none is free. Leasing and returning both run under the object's lock. Each then posts a message
 * with the new free count to a Handler, which passes it to registered Monitors on that Handler's
 * looper thread. Monitors therefore hear of changes asynchronously, possibly after further
 * changes. init must be called first, and until then every lease blocks.
 */
package com.solvalor.lib.android.io

import android.os.Handler
import android.os.Message
import android.util.Log
import java.util.Collections
import java.util.LinkedList

object BufferPool {
    private val tag = javaClass.simpleName
    private val LEASE = 1
    private val RELEASE = 2

    private val freeBuffers = LinkedList<Buffer>()
    private val handler: MonitorHandler = MonitorHandler()

    @Synchronized
    fun init(bufferPoolSize: Int) {
        // Each call appends bufferPoolSize more buffers to the pool, and a size of zero or less
        // adds none.
        for (i in 0..bufferPoolSize - 1) {
            val b = Buffer()
            freeBuffers.add(b)
        }
    }

    @Synchronized
    fun getNumFreeBuffers(): Int {
        return freeBuffers.size
    }

    @Synchronized
    fun getFreeBuffer(): Buffer {
        // Loops because a wakeup does not guarantee a free buffer; returnFreeBuffer notifies one
        // waiter per returned buffer.
        while (freeBuffers.isEmpty()) {
            // continue to wait until a buffer becomes available
            try {
                (this as? java.lang.Object)?.wait()
                Log.d(tag, "waiting for a free buffer")
            } catch (ex: InterruptedException) {
            }

        }
        assert(!freeBuffers.isEmpty())
        // Leases come from the head while returns go to the tail, so buffers are reused in FIFO
        // order.
        val b = freeBuffers.removeAt(0)
        onLease()
        return b
    }

    @Synchronized
    fun returnFreeBuffer(buf: Buffer) {
        freeBuffers.add(buf)
        onRelease()
        (this as java.lang.Object).notify()
    }

    @Synchronized
    fun addMonitor(m: Monitor) {
        handler.add(m)
    }

    @Synchronized
    fun removeMonitor(m: Monitor) {
        handler.remove(m)
    }

    interface Monitor {
        fun onRelease(numAvailable: Int)
        fun onLease(numAvailable: Int)
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first initializes BufferPool.
     */
    private class MonitorHandler : Handler() {
        private val mMonitors: MutableList<Monitor> = Collections.synchronizedList(ArrayList<Monitor>())

        @Synchronized
        fun add(m: Monitor?) {
            if (null != m) {
                mMonitors.add(m)
            }
        }

        @Synchronized
        fun remove(m: Monitor) {
            mMonitors.remove(m)
        }

        @Synchronized
        override fun handleMessage(msg: Message) {
            if (msg.what == LEASE) {
                for (m in mMonitors) {
                    m.onLease(msg.arg1)
                }
            } else if (msg.what == RELEASE) {
                for (m in mMonitors) {
                    m.onRelease(msg.arg1)
                }
            }
        }
    }

    private fun onRelease() {
        Log.v(tag, "returning free buffer " + getNumFreeBuffers())
        var m = Message.obtain(handler, RELEASE, getNumFreeBuffers(), 0)
        if (null != m) {
            handler.sendMessage(m)
        }
    }

    private fun onLease() {
        Log.v(tag, "leasing free buffer " + getNumFreeBuffers())
        var m = Message.obtain(handler, LEASE, getNumFreeBuffers(), 0)
        if (null != m) {
            handler.sendMessage(m)
        }
    }

    /** A class to encapsulate a pooled data buffer  */
    class Buffer {
        companion object {
            var BUFFER_SIZE = 8192
                private set
        }

        /**
         * Sized from BUFFER_SIZE at the moment each buffer is created.
         */
        var data = ByteArray(BUFFER_SIZE)

        @Synchronized
        fun release() {
            BufferPool.returnFreeBuffer(this)
        }
    }
}
