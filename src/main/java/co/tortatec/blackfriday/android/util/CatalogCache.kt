/*
 * Caches one catalog's pages in three stages: fetched page data, a downloaded image file in the
 * external cache directory, and a decoded full-resolution bitmap. One shared instance per catalog
 * id is held in the companion map. Loading runs as a chain: loadPage fetches or reuses the page,
 * onPageLoaded then starts loadImage, and onFileLoaded starts loadBitmap only when bitmap waiters
 * exist. Each stage keeps a map of in-flight loaders, so a second request for the same position
 * just waits. Callers register waitFor callbacks before starting the load, since each callback
 * fires once and is then dropped, while clear and cancelPage abort loaders and discard pending
 * callbacks.
 */
package co.tortatec.blackfriday.android.util

import android.graphics.Bitmap
import android.os.AsyncTask
import android.support.v4.util.LruCache
import android.util.Log

import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.Catalog
import co.tortatec.blackfriday.api.CatalogPage
import co.tortatec.blackfriday.api.CatalogPageResponse

import com.android.volley.Response
import com.android.volley.VolleyError
import com.crashlytics.android.Crashlytics
import com.solvalor.kotlin.android.Async
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.bitmap.BitmapDecoder
import com.solvalor.kotlin.android.volley.BasicRequest
import com.solvalor.kotlin.android.volley.FileRequest
import com.solvalor.kotlin.android.volley.Requests

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Collections

/**
 * Acts as the Volley error listener for its own requests, so failed page and file loads end up in
 * onErrorResponse.
 */
class CatalogCache : Response.ErrorListener {

    companion object {
        var currentCatalogId = 0
        // access-ordered map of caches keyed by catalog id
        private val cache = LinkedHashMap<Int, CatalogCache>(2, 0.75f, true)

        fun find(catalogId: Int?): CatalogCache? { return cache[catalogId] }

        /**
         * Returns the existing cache for the catalog's id, or builds one; for an id already
         * present, the passed catalog is ignored. A null catalog throws from the !!, and a missing
         * id maps to 0. Failure to create the directory is only logged.
         */
        fun init(catalog: Catalog?): CatalogCache {
            val catId = catalog!!.catalogId ?: 0
            val cacheDir = File(BaseApplication.instance.externalCacheDir, "catcac")
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.e("CatalogCache.init", "Unable to create cache dir ${cacheDir.absolutePath}")
            }
            val c = cache.getOrPut(catId, { CatalogCache(catalog, cacheDir) })
            return c
        }
    }

    val catalog: Catalog
    private val cacheDir: File

    private var pages = mutableMapOf<Int, CatalogPage>()                                    // data currently hydrated
    private var images = mutableMapOf<Int, File>()                                          // local file reference
    /**
     * With the default entry-count sizing this holds at most five bitmaps, and putting a sixth
     * evicts the least recently used one.
     */
    private var bitmaps = LruCache<Int, Bitmap>(5)          // bitmaps at full-resolution; LRU

    // API/download calls
    private val pageLoaders = HashMap<Int, BasicRequest<*>>()      // CatalogPage retrieval
    private val fileLoaders = HashMap<Int, BasicRequest<*>>()                    // File images
    private val bitmapLoaders = HashMap<Int, AsyncTask<*, *, *>>()             // Bitmap images


    // callback listeners for instances where an operation occurs before a user expects it to complete
    private val pageCallbacks = HashMap<Int, MutableList<(CatalogPage, Int) -> Unit>>()
    private val fileCallbacks = HashMap<Int, MutableList<(CatalogPage, File, Int) -> Unit>>()
    private val bitmapCallbacks = HashMap<Int, MutableList<(CatalogPage, File, Bitmap, Int) -> Unit>>()


    /**
     * A catalog without an id uses 0, the same default that init keys it under.
     */
    val catalogId: Int get() = catalog.catalogId ?: 0
    val numPages: Int get() = catalog.pages?.size ?: 0


    constructor(catalog: Catalog, cacheDir: File) {
        this.catalog = catalog
        this.cacheDir = cacheDir
    }

    /**
     * Empties all three stage caches, cancels every position's loaders and callbacks, and deletes
     * each page image file from disk.
     */
    fun clear() {
        pages.clear()
        images.clear()
        bitmaps.evictAll()

        val numPages = numPages

        if (numPages >= 0) {
            var idx = 0
            // The loop runs from 0 through numPages inclusive, so with 3 pages it visits positions
            // 0, 1, 2 and 3.
            while (true) {
                cancelPage(idx)
                try {
                    // Passing false avoids creating an empty file only to delete it.
                    val file = getPageImageFile(idx, false)
                    if (file.exists()) {
                        if (!file.delete()) {
                            elog("Unable to delete page image file @ ${file.absolutePath}")
                        }
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }

                if (idx == numPages) break
                idx++
            }
        }

        pageLoaders.clear()
        fileLoaders.clear()
        bitmapLoaders.clear()

        Requests.cancelPendingRequests(this)
        Async.kickoff({ System.gc() }).start(Unit)
    }

    /**
     * Stops all three stages for one position and drops its waiting callbacks, so they will not
     * fire even if the position is loaded again later; new waiters must be added.
     */
    fun cancelPage(position: Int) {
        ilog("canceling page @ $position")
        pageLoaders[position]?.cancel()
        pageLoaders.remove(position)
        fileLoaders[position]?.cancel()
        fileLoaders.remove(position)
        bitmapLoaders[position]?.cancel(true)
        bitmapLoaders.remove(position)

        pageCallbacks.remove(position)
        fileCallbacks.remove(position)
        bitmapCallbacks.remove(position)

        Async.kickoff({ System.gc() }).start(Unit)
    }

    // add a callback that will be fired when the CatalogPage object is populated
    fun waitForPage(position: Int, callback: (CatalogPage, Int) -> Unit): CatalogCache {
        val list = pageCallbacks.getOrPut(position, { Collections.synchronizedList(mutableListOf<(CatalogPage, Int) -> Unit>()) })
        list.add(callback)
        return this
    }

    // add a callback that will be fired when the full resolution File is retrieved
    fun waitForFile(position: Int, callback: (CatalogPage, File, Int) -> Unit): CatalogCache {
        val list = fileCallbacks.getOrPut(position, { Collections.synchronizedList(mutableListOf<(CatalogPage, File, Int) -> Unit>()) })
        list.add(callback)
        return this
    }

    // add a callback that will be fired when the full resolution Bitmap is retrieved
    fun waitForBitmap(position: Int, callback: (CatalogPage, File, Bitmap, Int) -> Unit): CatalogCache {
        // Registering bitmap waiters before calling loadPage is what lets the chain go on to
        // loadBitmap.
        val list = bitmapCallbacks.getOrPut(position, { Collections.synchronizedList(mutableListOf<(CatalogPage, File, Bitmap, Int) -> Unit>()) })
        list.add(callback)
        return this
    }


    /**
     * Reads from the catalog's own page list, unlike getPage, which only returns pages already
     * fetched by loadPage.
     */
    fun getPageStub(position: Int): CatalogPage? {
        return catalog.pages?.get(position)
    }

    fun getPage(position: Int): CatalogPage? {
        return pages[position]
    }


    /**
     * For an already fetched page, waiters are notified synchronously and the image stage runs
     * again. For a page in flight nothing new starts, and waiters get the result when that request
     * finishes.
     */
    fun loadPage(position: Int): CatalogCache {
        if (pages.containsKey(position)) {
            onPageLoaded(position)
            return this
        }

        if (pageLoaders.containsKey(position)) {
            // page is already being loaded, do nothing
            ilog("waiting for page loader @ $position")
            return this
        }

        // The API numbers pages from 1, so position 0 of catalog 7 requests catalog/7/page/1.
        val loader = BFRequest<CatalogPageResponse>(this, "catalog/$catalogId/page/${position + 1}", CatalogPageResponse::class)
        this.pageLoaders.put(position, loader)

        loader.send({
            pageLoaders.remove(position)
            onPageLoaded(it.result, position)
        }, {
            pageLoaders.remove(position)
            this.onErrorResponse(it)
        })

        return this
    }

    /**
     * Only reached from onPageLoaded, so the page is already in pages; a page without an image or
     * URL throws from the !!.
     */
    private fun loadImage(position: Int) {
        if (images.containsKey(position)) {
            // image is already stored locally
            onFileLoaded(position)
            return
        }

        if (fileLoaders.containsKey(position)) {
            // image is loading, do nothing
            ilog("waiting for file loader @ $position")
            return
        }

        val page = pages[position]!!

        // The default create flag makes an empty file here, so the target path exists on disk
        // before the request is sent.
        val file = getPageImageFile(position)

        val loader = FileRequest(this, page.image!!.url!!, file)
        fileLoaders.put(position, loader)
        loader.send({
            fileLoaders.remove(position)
            onFileLoaded(it, position)
        }, {
            fileLoaders.remove(position)
            this.onErrorResponse(it)
        })
    }

    private fun loadBitmap(position: Int) {
        val bitmap = bitmaps[position]
        if (bitmap != null) {
            // A cached bitmap that has been recycled is dropped and decoded again rather than
            // handed to callbacks.
            if (!bitmap.isRecycled) {
                onBitmapLoaded(position)
                return
            } else {
                bitmaps.remove(position)
            }
        }

        ilog("bitmap @ $position isRecycled=${bitmap?.isRecycled}, bitmapLoaders.containsKey=${bitmapLoaders.containsKey(position)}")
        if (bitmapLoaders.containsKey(position)) { // being loaded already, do nothing
            ilog("waiting for bitmap @ $position")
            return
        }

        // Decodes the stored image file on a background task; any exception or OutOfMemoryError
        // yields null, which onBitmapLoaded ignores, leaving bitmap waiters queued.
        val loader = Async.task<File, Bitmap?> { ctx, file ->
            var bm: Bitmap? = null
            try { bm = FileInputStream(file!!).use { BitmapDecoder.decodeAsIs(it) } }
            catch (ex: Exception) {
                ex.printStackTrace()
            } catch (err: OutOfMemoryError) {
                Crashlytics.logException(err)
                err.printStackTrace()
                System.gc()
            }
            bm
        }
            .canceled {
                // A cancelled task clears its slot so a later loadBitmap can start a fresh decode.
                bitmapLoaders.remove(position)
            }
            .complete { ctx, bm ->
                bitmapLoaders.remove(position)
                onBitmapLoaded(bm, position)
            }
        this.bitmapLoaders.put(position, loader)
        loader.start(getPageImageFile(position))
    }



    // callback functions after a resource has been retrieved

    private fun onPageLoaded(position: Int) {
        onPageLoaded(pages[position], position)
    }

    /**
     * A null page is logged and stops the chain; otherwise the page is stored, its waiters run,
     * and the image stage starts.
     */
    private fun onPageLoaded(page: CatalogPage?, position: Int) {
        if (page == null) {
            elog("page $position not found")
            return
        }

        pages.put(position, page)
        notifyPageCallbacks(position)
        loadImage(position)
    }

    private fun onFileLoaded(position: Int) {
        onFileLoaded(images[position], position)
    }

    private fun onFileLoaded(file: File?, position: Int) {
        // The exists check also rejects a stored File whose file is no longer on disk.
        if (file == null || !file.exists()) {
            elog("File does not exist at position $position for $catalogId")
            return
        }

        images.put(position, file)
        notifyFileCallbacks(position)
        // The chain goes on to the bitmap only for a page that has bitmap waiters.
        if (bitmapCallbacks[position]?.isNotEmpty() == true) loadBitmap(position)
    }

    private fun onBitmapLoaded(position: Int) {
        onBitmapLoaded(bitmaps.get(position), position)
    }

    private fun onBitmapLoaded(bitmap: Bitmap?, position: Int) {
        if (bitmap == null) return

        bitmaps.put(position, bitmap)
        notifyBitmapCallbacks(position)
    }

    private fun notifyPageCallbacks(position: Int) {
        val callbacks = pageCallbacks[position] ?: return
        val page = pages[position] ?: return
        // Waiters are copied and the list cleared before any of them runs, so each fires once, and
        // a callback that registers again lands in the emptied list for the next load rather than
        // this pass.
        val copy = ArrayList(callbacks)
        callbacks.clear()
        copy.forEach { it(page, position) }
    }

    private fun notifyFileCallbacks(position: Int) {
        val callbacks = fileCallbacks[position] ?: return
        val page = pages[position] ?: return
        val file = images[position] ?: return
        val copy = ArrayList(callbacks)
        callbacks.clear()
        copy.forEach { it(page, file, position) }
    }

    private fun notifyBitmapCallbacks(position: Int) {
        // All three stages must be present; if the page or file has been dropped meanwhile, the
        // waiters stay queued.
        val callbacks = bitmapCallbacks[position] ?: return
        val page = pages[position] ?: return
        val file = images[position] ?: return
        val bitmap = bitmaps.get(position) ?: return
        val copy = ArrayList(callbacks)
        callbacks.clear()
        copy.forEach { it(page, file, bitmap, position) }
    }


    private fun ilog(msg: String) { Log.i(javaClass.simpleName, msg) }
    private fun elog(msg: String) { Log.e(javaClass.simpleName, msg) }


    override fun onErrorResponse(error: VolleyError?) {
        // Uses the error message when present, otherwise the response body decoded with the
        // platform default charset, otherwise nothing when there is no response.
        val data = error?.message ?: String(error?.networkResponse?.data ?: ByteArray(0))
        elog(data)
    }


    // private utility method
    private fun getPageImageFile(position: Int, create: Boolean = true): File {
        // Names are per catalog and position, so catalog 7, position 2 maps to catalog_7_page_2 in
        // the shared cache directory.
        val file = File(cacheDir, "catalog_${catalogId}_page_${position}")
        // A failed creation is only logged, and the File is returned either way.
        if (create && !file.exists() && !file.createNewFile()) {
            elog("Unable to create temp file: ${file.absolutePath}")
        }
        return file
    }
}
