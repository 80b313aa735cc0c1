/*
 * Backs an ArrayAdapter with its own list, so counts, items, clear and addAll all act on items
 * rather than on the base adapter's storage.
 */
package co.tortatec.blackfriday.android.util

import android.content.Context
import android.widget.ArrayAdapter

open class MutableListAdapter<T>(ctx: Context, rowLayoutId: Int, val items: MutableList<T> = mutableListOf()) : ArrayAdapter<T>(ctx, rowLayoutId) {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): T {
        return items[position]
    }

    override fun clear() {
        items.clear()
    }

    override fun addAll(items: MutableCollection<out T>?) {
        this.items.addAll(items ?: mutableListOf())
    }

    /**
     * Ids are positions, so they change whenever items shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
