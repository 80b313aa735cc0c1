/*
 * A PagerAdapter base where each page is a View from getView, added to the pager on instantiation
 * and removed on destruction, with the view itself serving as the page key.
 */
package co.tortatec.blackfriday.android.util

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

abstract class ViewPagerAdapter : PagerAdapter()
{
    companion object
    {
        val PARTIAL_PAGE_WIDTH = 1f
        val PARTIAL_PAGE_HALF_WIDTH = 0.5f
    }

    /**
     * Identity comparison works because instantiateItem returns the very view it added.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    abstract fun getView(position: Int, parent: ViewPager): View

    override fun instantiateItem(container: ViewGroup, position: Int): Any
    {
        val pager = container as ViewPager
        val view = getView(position, pager)
        pager.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any)
    {
        (container as ViewPager).removeView(obj as View)
    }
}
