/*
 * Fans out AbsListView scroll callbacks to a list of registered OnScrollListeners and, when
 * scrolling stops, to a list of idle callbacks. Each idle callback receives this manager as its
 * receiver. Every mutator returns this so registrations can be chained, and both lists keep
 * insertion order.
 */
package com.solvalor.kotlin.android.widget

import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener

/**
 * Scroll Event Handler
 */
open class ScrollListenerManager : OnScrollListener {
    private val onScrollListeners = mutableListOf<OnScrollListener>()
    /**
     * Each entry runs with this manager as receiver and the scrolled view, possibly null, as
     * argument.
     */
    private val idleCallbacks = mutableListOf<ScrollListenerManager.(AbsListView?) -> Unit>()

    open override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        onScrollListeners.forEach { it.onScrollStateChanged(view, scrollState) }

        // Idle callbacks run only on SCROLL_STATE_IDLE, and only after every registered listener
        // has seen the state change.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            idleCallbacks.forEach { it(view) }
        }
    }

    open override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) = onScrollListeners.forEach { it.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount) }


    // /////////////////////////////////////////////////////////////////////////
    //                           OnScrollListener API
    // /////////////////////////////////////////////////////////////////////////

    fun register(listener: OnScrollListener): ScrollListenerManager {
        onScrollListeners.add(listener)
        return this
    }

    fun unregister(listener: OnScrollListener): ScrollListenerManager {
        // Removes only the first matching entry, so a listener registered twice stays registered
        // once.
        onScrollListeners.remove(listener)
        return this
    }

    fun clearListeners(): ScrollListenerManager {
        onScrollListeners.clear()
        return this
    }

    fun idle(callback: ScrollListenerManager.(AbsListView?) -> Unit): ScrollListenerManager {
        idleCallbacks.add(callback)
        return this
    }

    fun clearIdle(): ScrollListenerManager {
        idleCallbacks.clear()
        return this
    }


}
