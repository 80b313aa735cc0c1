/*
 * Wraps the system InputMethodManager in a singleton. init must run before any show or hide call,
 * because reading the lateinit imm earlier throws UninitializedPropertyAccessException.
 * hideKeyboard finds a focused view from a view, activity or fragment and hides that window's soft
 * input. listen watches an activity's content view and reports the keyboard opening or closing
 * from changes in the view's height ratio.
 */
package com.solvalor.kotlin.android

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.util.Log

object Keyboard {
    lateinit var imm: InputMethodManager

    /**
     * Show the keyboard for the given ctx.
     */

    fun showKeyboard(v: View) {
        // The view argument is not used. toggleSoftInput flips the keyboard's current state
        // instead of forcing it open.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Hide the keyboard.
     */

    fun hideKeyboard(v: Any) {
        // When no view has focus, or the argument is none of these types, the result is null and
        // nothing is hidden.
        val hideForView = when (v) {
            is View -> v
            is AppCompatActivity -> v.currentFocus
            is Fragment -> v.activity?.currentFocus
            is Activity -> v.currentFocus
            is android.app.Fragment -> v.activity?.currentFocus
            else -> null
        }

        if (hideForView != null)
            imm.hideSoftInputFromWindow(hideForView.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Show or hide the keyboard for the given ctx.
     */

    fun setVisibility(v: View, isVisible: Boolean) {
        if (isVisible)
            showKeyboard(v)
        else
            hideKeyboard(v)
    }

    /**
     * Initialize the tool
     */

    fun init(context: Context) {
        imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Listen to up and down events of the keyboard. Use on the content view for an Activity
     */

    fun listen(a: Any?, listener: (didOpen: Boolean) -> Unit) {
        // Any argument that is not an activity, including fragments and null, gets no listener.
        val curActivityRootView = when(a) {
            is Activity ->
                a.findViewById<View>(android.R.id.content)
            is AppCompatActivity ->
                a.findViewById<View>(android.R.id.content)
            else -> null
        }

        if (curActivityRootView != null) {
            // -1 means no layout has been seen yet, so the first layout only records a baseline.
            var lastPercentDiff = -1f

            curActivityRootView.viewTreeObserver.addOnGlobalLayoutListener(
                    object: ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val percentDiff = curActivityRootView.height.toFloat() / curActivityRootView.rootView.height.toFloat()

                            Log.i("Keyboard.listen", "heightPercentDiff=$percentDiff, lastPercentDiff=$lastPercentDiff, up?=${percentDiff < 0.4f}, didChange=${lastPercentDiff >= 0 && Math.abs(percentDiff - lastPercentDiff) > 0.05f}")

                            // Worked example: a content height of 1800 in a root of 2000 gives
                            // 0.9. If the keyboard cuts the content to 700, the ratio is 0.35. The
                            // change of 0.55 is above 0.05, and 0.35 is below 0.4, so the listener
                            // gets true; going back to 0.9 gives false.
                            if (lastPercentDiff >= 0 && Math.abs(percentDiff - lastPercentDiff) > 0.05f) {
                                listener(percentDiff < 0.4f)
                            }

                            lastPercentDiff = percentDiff
                        }
                    }
            )
        }
    }

}
