/*
 * Draws highlighted areas over a zoomable image: after the image draws, each stored rectangle,
 * given in source-image coordinates, is converted to view coordinates and filled with a
 * half-transparent grey, with a round pin at its centre. Nothing extra is drawn until the image is
 * ready and highlights are enabled. The setters return the view for chaining but do not redraw, so
 * callers call refresh() afterwards to trigger onDraw.
 */
package co.tortatec.blackfriday.android.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet

import co.tortatec.blackfriday.R

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class AreaMapView(
  context: Context,
  attr: AttributeSet? = null
) : SubsamplingScaleImageView(context, attr) {

  init {
    initialise()
  }

  private var rectFs: MutableList<RectF> = mutableListOf()
  private var highlightsEnabled: Boolean = false

  /**
   * Clears before copying, so each call replaces the previous set and later changes to the
   * caller's collection do not reach the view.
   */
  fun setRectFs(rectFs: Collection<RectF>) = apply {
    this.rectFs.clear()
    this.rectFs.addAll(rectFs)
  }

  fun setHighlightsEnabled(enabled: Boolean) = apply { highlightsEnabled = enabled }

  fun refresh() {
    initialise()
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // Don't draw before the image is ready.
    if (!isReady) {
      return
    }
    if (!highlightsEnabled) {
      return
    }

    val size = Math.min(sWidth, sHeight)
    // Pin radius is 2% of the image's shorter source side, e.g. 3000 by 2000 gives 2000 * 0.02 =
    // 40.
    val radius: Float = size * 0.02f

    rectFs.forEach { rectF ->
      val transRectF: RectF = transformRectF(rectF)
      val rectPaint = Paint()
      rectPaint.isAntiAlias = true
      rectPaint.style = Paint.Style.FILL
      rectPaint.color = resources.getColor(R.color.gray_dark_alpha)
      // Setting alpha after the colour replaces the colour's own alpha, giving about half opacity.
      rectPaint.alpha = 127
      canvas.drawRect(transRectF, rectPaint)

      // The pin sits at the rectangle's centre, converted from source to view coordinates like the
      // corners.
      val vPin: PointF = sourceToViewCoord(rectF.centerX(), rectF.centerY())!!
      val pinPaint = Paint()
      pinPaint.isAntiAlias = true
      pinPaint.style = Paint.Style.FILL
      pinPaint.color = resources.getColor(R.color.rocket_reg)
      canvas.drawCircle(vPin.x, vPin.y, radius, pinPaint)
    }
  }

  /**
   * Converts only the top-left and bottom-right corners and builds the on-screen rectangle from
   * them.
   */
  private fun transformRectF(rectF: RectF): RectF {
    val tl: PointF = sourceToViewCoord(rectF.left, rectF.top)!!
    val br: PointF = sourceToViewCoord(rectF.right, rectF.bottom)!!
    return RectF(tl.x, tl.y, br.x, br.y)
  }

  private fun initialise() {
  }
}
