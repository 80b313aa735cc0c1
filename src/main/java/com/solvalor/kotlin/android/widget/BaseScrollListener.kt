/*
 * Records the latest position, item count and scroll state reported by an AbsListView, then calls
 * the onScrollEvent hook so subclasses can react. Each callback first forwards to the inherited
 * ScrollListenerManager dispatch, so registered listeners and idle callbacks run before these
 * fields change, while the hook runs after them.
 */
package com.solvalor.kotlin.android.widget

import android.widget.AbsListView

abstract class BaseScrollListener : ScrollListenerManager() {
    // /////////////////////////////////////////////////////////////////////////
    //                     Scroll Listener State Properties
    // /////////////////////////////////////////////////////////////////////////
    var lastState: Int = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
        private set

    /**
     * Holds one past the last visible row, so a first visible row of 10 with 6 rows visible gives
     * 16.
     */
    var lastItem: Int = 0
        private set

    var lastCount: Int = 0
        protected set

    /**
     * Starts at 5 before any scroll is reported, and reset sets it back to 5.
     */
    var lastVisibleCount: Int = 5
        private set

    open val extraViewCount: Int = 0


    // /////////////////////////////////////////////////////////////////////////
    //                            Public Methods
    // /////////////////////////////////////////////////////////////////////////
    open protected fun reset(): com.solvalor.kotlin.android.widget.BaseScrollListener {
        lastState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
        lastItem = 0
        lastCount = 0
        lastVisibleCount = 5
        return this
    }


    // /////////////////////////////////////////////////////////////////////////
    //                            Override Methods
    // /////////////////////////////////////////////////////////////////////////
    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
        lastItem = firstVisibleItem + visibleItemCount
        // The extraViewCount rows are left out of the count, and that value is 0 unless a subclass
        // overrides it; e.g. 32 rows with 2 extra give 30.
        lastCount = totalItemCount - extraViewCount
        lastVisibleCount = visibleItemCount

        onScrollEvent()
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        super.onScrollStateChanged(view, scrollState)
        lastState = scrollState

        onScrollEvent()
    }


    // /////////////////////////////////////////////////////////////////////////
    //               Scroll Listener Handler Implementation Methods
    // /////////////////////////////////////////////////////////////////////////
    protected open fun onScrollEvent() {
    }

    /**
     * Any value other than the three scroll states maps to "unknown".
     */
    protected fun stateName(state: Int): String = when (state) {
        AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> "idle"
        AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> "touch"
        AbsListView.OnScrollListener.SCROLL_STATE_FLING -> "fling"
        else -> "unknown"
    }

}
