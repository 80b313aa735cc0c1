/*
 * Reads the default display's metrics once, on first use, through BaseApplication.instance. It
 * also converts between pixels and density-independent units. dpToPixels and pixelsToDp scale by
 * densityDpi relative to the 160 dpi baseline.
 */
package com.solvalor.kotlin.android

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import com.solvalor.kotlin.android.app.BaseApplication

object Display {

    private val context = BaseApplication.instance
    val DPI: Int
    val screenWidth: Int
    val screenHeight: Int
    val density: Float

    init {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay

        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        DPI = metrics.densityDpi
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        density = metrics.density
    }

    val screenWidthDp: Int
        get() = pixelsToDp(screenWidth)

    val screenHeightDp: Int
        get() = pixelsToDp(screenHeight)

    val scaledWidth: Int
        get() = (screenWidth / density).toInt()

    val scaledHeight: Int
        get() = (screenHeight / density).toInt()

    fun dpToPixels(dp: Int): Int {
        // For example, at 480 dpi the factor is 3, so 10 dp gives 30 pixels; results are truncated
        // toward zero.
        val factor = DPI.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return (factor * dp).toInt()
    }

    fun pixelsToDp(pixels: Int): Int {
        val factor = DisplayMetrics.DENSITY_DEFAULT.toFloat() / DPI
        return (factor * pixels).toInt()
    }
}
