package co.tortatec.blackfriday.api

import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * The API's error body, {"message": "…"}.
 */
class BFError {
    var message: String? = null

    companion object {
        /**
         * Null when the error carries no response body that holds a message.
         */
        fun parseError(error: VolleyError?): BFError? {
            val data = error?.networkResponse?.data ?: return null
            return try {
                Gson().fromJson(String(data), BFError::class.java)?.takeIf { it.message != null }
            } catch (e: JsonSyntaxException) {
                null
            }
        }
    }
}
