package co.tortatec.blackfriday.api

import com.solvalor.kotlin.android.JsonPersistentVolleyCache
import com.solvalor.kotlin.android.app.BaseApplication

import java.io.File

/**
 * The Volley cache of the API's JSON answers.
 */
object BFCache : JsonPersistentVolleyCache(File(BaseApplication.instance.cacheDir, "bfcache"))
