/*
 * Triggers paged loading as a list scrolls, using the base detector's threshold logic. It differs
 * only in how it counts extra views that are not adapter items.
 */
package co.tortatec.blackfriday.android.util

import android.widget.AbsListView
import android.widget.BaseAdapter

import com.solvalor.kotlin.android.widget.ScrollThresholdDetector

import `in`.srain.cube.views.GridViewWithHeaderAndFooter

class BFScrollThresholdDetector(
  listView: AbsListView,
  adapter: BaseAdapter,
  numPerPage: Int,
  loadMore: (loader: ScrollThresholdDetector, onLoadMoreResponse: (added: Int?) -> Unit) -> Unit
) : ScrollThresholdDetector(listView, adapter, numPerPage, loadMore) {

  /**
   * A header-and-footer grid reports its own header and footer counts; any other list keeps the
   * base count.
   */
  override val extraViewCount: Int get() =
    if (listView is GridViewWithHeaderAndFooter) {
      listView.headerViewCount + listView.footerViewCount
    } else {
      super.extraViewCount
    }
}
