/*
 * Reacts to star changes made by the user. It resets the bar's progress from the whole-star value
 * and passes the rating to an optional callback. If a URL builder was set, it also sends the
 * whole-star value to the URL that builder returns. Both setters return the listener so calls can
 * be chained.
 */
package co.tortatec.blackfriday.android.util

import android.util.Log
import android.widget.RatingBar

import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.BFResponse

class RatingListener(private val owner: Any, private val name: String) : RatingBar.OnRatingBarChangeListener {

    private var onUserRatingChange: ((Float) -> Unit)? = null
    private var urlBuilder: (() -> String)? = null

    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        Log.i("RatingListener", "rating=$rating, fromUser=$fromUser")
        if (fromUser) {
            val r = rating.toInt()
            // Ratings under 1 are ignored; for a rating of 3.5 the progress becomes 6, the
            // callback still gets 3.5, and the request sends "3".
            if (r > 0) {
                ratingBar?.progress = (r * 2f).toInt()
                onUserRatingChange?.invoke(rating)
                urlBuilder?.invoke()?.let { url ->
                    BFRequest(owner, url, mapOf("rating" to "$r"), BFResponse::class).send({ _resp ->
                        Log.i("RatingListener", "rating sent successfully for $name")
                    })
                }
            }
        }
    }

    fun urlBuilder(urlBuilder: () -> String) : RatingListener {
        this.urlBuilder = urlBuilder
        return this
    }

    fun onUserRatingChange(onChange: (Float) -> Unit) : RatingListener {
        this.onUserRatingChange = onChange
        return this
    }

}
