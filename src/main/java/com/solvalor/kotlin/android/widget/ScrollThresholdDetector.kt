/*
 * Drives paged loading for an AbsListView. On each scroll event it calls loadMore once the user
 * nears the end of the list, or when no page has loaded yet, and then waits for the loader's
 * callback to report how many items arrived. isProcessing blocks further loads until that report
 * comes back, and the reported count decides whether more pages exist. start covers an empty list
 * that produces no scroll events.
 */
package com.solvalor.kotlin.android.widget

import android.util.Log
import android.widget.AbsListView
import android.widget.BaseAdapter

open class ScrollThresholdDetector(val listView: AbsListView,
                              val adapter: BaseAdapter,
                              val numPerPage: Int,
                              private val loadMore : (ScrollThresholdDetector, (Int?) -> Unit) -> Unit) : BaseScrollListener() {

    // /////////////////////////////////////////////////////////////////////////
    //                     Scroll Listener State Properties
    // /////////////////////////////////////////////////////////////////////////
    var isProcessing = false
        private set

    var lastLoadedCount = -1
        private set

    /**
     * With 5 rows visible the threshold is 10, so lastCount 50 and lastItem 42 leave 8 rows below
     * the view and a load starts.
     */
    val thresholdCount : Int
        get() = lastVisibleCount * 2

    val isInsideThreshold : Boolean
        get() = lastCount - lastItem < thresholdCount

    /**
     * With numPerPage 20, a load of 20 items allows another page, while a load of 7 ends paging.
     */
    val hasMore : Boolean
        get() = lastLoadedCount < 0 || lastLoadedCount == numPerPage

    val nextPageNum : Int
        get() = lastCount / numPerPage + 1

    private val hasStarted : Boolean
        get() = lastLoadedCount != -1 // -1 == it hasn't started yet


    // /////////////////////////////////////////////////////////////////////////
    //                            Public Methods
    // /////////////////////////////////////////////////////////////////////////
    open fun start(): ScrollThresholdDetector {
        if (!isProcessing && adapter.count == 0) {
            onScrollEvent()
        }
        return this
    }

    public override fun reset(): ScrollThresholdDetector {
        super.reset()
        lastLoadedCount = -1
        isProcessing = false
        return this
    }


    // /////////////////////////////////////////////////////////////////////////
    //                     Scroll Listener Handler Implementation
    // /////////////////////////////////////////////////////////////////////////
    override fun onScrollEvent() {
        if (!isProcessing && hasMore && (!isProcessing && (isInsideThreshold || !hasStarted))) {
            isProcessing = true
            // A null count is treated as 0, which ends paging. If the loader never calls back,
            // isProcessing stays true and no further load starts.
            loadMore(this, { callbackOnItemsLoaded(it ?: 0) })
        }
    }

    private fun callbackOnItemsLoaded(numItemsLoaded: Int) {
        logState("callbackOnItemsLoaded")
        // Android expects notifyDataSetChanged on the main thread, so the loader should call back
        // on that thread.
        adapter.notifyDataSetChanged()
        lastLoadedCount = numItemsLoaded
        isProcessing = false
    }

    private fun logState(place: String) {
        Log.i("ScrollThresholdDetector.$place", " hasStarted=$hasStarted, extraViewCount=$extraViewCount, lastState=${stateName(lastState)}, lastItemPosition=$lastItem, lastLoadedCount=$lastLoadedCount, lastItemCount=$lastCount, isInsideThreshold=$isInsideThreshold, isProcessing=$isProcessing, hasMore=$hasMore ")
    }


    // /////////////////////////////////////////////////////////////////////////
    //                          Initialize Adapter
    // /////////////////////////////////////////////////////////////////////////
    init {
        // A zero page size would also make nextPageNum divide by zero.
        if (numPerPage <= 0) {
            throw IllegalArgumentException("numPerPage: Int <= 0 is not allowed")
        }
        listView.setOnScrollListener(this)
        // An adapter already set on the list is kept, and lastCount is then seeded from that
        // adapter rather than the one passed in.
        if (listView.adapter == null) {
            listView.adapter = adapter
        }
        lastCount = listView.adapter?.count ?: 0
    }

}
