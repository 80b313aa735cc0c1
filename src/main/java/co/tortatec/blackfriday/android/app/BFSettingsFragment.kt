/*
 * Adds the user-tab menu to a BFFragment screen and opens SettingsFragment when its settings item
 * is chosen, while other items fall through to BFFragment's share handling.
 */
package co.tortatec.blackfriday.android.app

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.fragments.SettingsFragment

open class BFSettingsFragment : BFFragment() {
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Inflated with the activity's inflater rather than the one passed in.
        activity?.menuInflater?.inflate(R.menu.menu_tab_user, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) {
            // A null item returns false without reaching the base handler.
            return false
        }
        return when (item.itemId) {
            R.id.action_settings -> {
                startFragment(SettingsFragment::class)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
