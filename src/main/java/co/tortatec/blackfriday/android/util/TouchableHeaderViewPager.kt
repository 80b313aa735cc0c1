/*
 * A ViewPager that, while a finger is down, asks its attached list view to keep its parents from
 * intercepting touches, and lifts that request on up or cancel.
 */
package co.tortatec.blackfriday.android.util

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListView

class TouchableHeaderViewPager(context: Context?, attrs: AttributeSet?) : ViewPager(context!!, attrs)
{
    var listView: ListView? = null

    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean
    {
        when (motionEvent.actionMasked)
        {
            MotionEvent.ACTION_DOWN -> listView?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP ->
            {
                listView?.requestDisallowInterceptTouchEvent(false)
            }
        }

        // An IllegalArgumentException from the pager's own dispatch is printed, and the event is
        // reported as consumed rather than thrown.
        return try
        {
            super.dispatchTouchEvent(motionEvent)
        }
        catch (x: IllegalArgumentException)
        {
            x.printStackTrace()
            true
        }
    }
}
