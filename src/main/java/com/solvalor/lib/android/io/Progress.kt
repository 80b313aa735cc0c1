package com.solvalor.lib.android.io

/**
 * An interface for reporting progress
 */
interface Progress {
    /**
     * Called when progress is updated
     * @param percentProgress the progress value between 0 and 100
     */
    fun onProgress(percentProgress: Int)
}
