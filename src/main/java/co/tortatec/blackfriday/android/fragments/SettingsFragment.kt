/*
 * Shows the settings menu as a list in which each row's item id is the string resource of its
 * label, so the click handler dispatches on that id. The last row reads either sign in or log out,
 * depending on login state. It is refreshed whenever the fragment resumes, from a callback
 * registered with LoginFragment, and after logout. The inner adapter keeps the resource ids and
 * their display strings in two parallel lists, which must change together.
 */
package co.tortatec.blackfriday.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFFragment
import co.tortatec.blackfriday.android.util.BFSettings

import com.solvalor.kotlin.android.extensions.helper

class SettingsFragment : BFFragment(), AdapterView.OnItemClickListener {
    var mListView: ListView? = null
    var mAdapter: SettingsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // The root of the settings layout is the ListView itself.
        mListView = view as ListView
        mAdapter = SettingsAdapter()
        mListView?.adapter = mAdapter
        mListView?.onItemClickListener = this
        return mListView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        cleverTap?.pushEvent("Settings viewed")

        activity?.title = getString(R.string.settings)
    }

    override fun onResume() {
        super.onResume()

        // Login state may have changed while the fragment was paused, so the last row is refreshed
        // before the callback is registered.
        mAdapter?.updateLast()
        // The callback refreshes the last row once a login completes.
        LoginFragment.registerCallback(this, {
            mAdapter?.updateLast()
        })
    }

    override fun onItemClick(lv: AdapterView<*>?, v: View?, position: Int, id: Long) {
        // The item id is the string resource id supplied by getItemId, so it compares directly
        // with the R.string constants.
        when (id.toInt()) {
            R.string.logout -> logout()
            R.string.sign_in -> showLogin()
            R.string.setting_account_settings ->
                if (BFSettings.isLoggedIn)
                    startFragment(ChangeFragment::class)
                else showLogin {
                    startFragment(ChangeFragment::class)
                }
            R.string.setting_about_blackfriday -> startFragment(WebViewFragment::class, "webview_url", "https://www.shop-deals.example/app/info/about")
            R.string.setting_faq -> startFragment(WebViewFragment::class, "webview_url", "https://www.shop-deals.example/app/info/faq")
            R.string.setting_contact_us -> {
                cleverTap?.pushEvent("Contact Us clicked")
                helper.sendEmail("info@shop-deals.example",
                        getString(R.string.contact_email_subject),
                        getString(R.string.contact_email_body),
                        getString(R.string.contact_us_colon))
            }
            R.string.setting_privacy_policy -> startFragment(WebViewFragment::class, "webview_url", "https://www.shop-deals.example/app/info/privacy")
            R.string.setting_tos -> startFragment(WebViewFragment::class, "webview_url", "https://www.shop-deals.example/app/info/terms")
            R.string.setting_advertise -> startFragment(WebViewFragment::class, "webview_url", "https://www.shop-deals.example/app/info/advertise")
        }
    }

    fun logout() {
        // After logout the last row is refreshed so it switches from logout to sign in.
        BFSettings.logout(activity!!, true)
        mAdapter?.updateLast()
    }

    /**
     * Built in onCreateView, so the activity is attached when the adapter is created.
     */
    inner class SettingsAdapter : ArrayAdapter<String> (activity,
            R.layout.listitem_setting,
            R.id.setting_name) {
        /**
         * Seven fixed rows plus the login-dependent last row, eight in all; lastNameId has only a
         * getter, so reading it here, before its declaration, still works, and its value is fixed
         * at construction.
         */
        val nameIds = arrayListOf(
                R.string.setting_account_settings,
                R.string.setting_about_blackfriday,
                R.string.setting_faq,
                R.string.setting_contact_us,
                R.string.setting_privacy_policy,
                R.string.setting_tos,
                R.string.setting_advertise,
                lastNameId)

        /**
         * names follows nameIds index for index, and row i uses both lists; every change must
         * update the pair.
         */
        val names = nameIds.map { getString(it) }.toMutableList()

        val lastNameId: Int
            get() = if (BFSettings.isLoggedIn) R.string.logout else R.string.sign_in

        val lastName: String
            get() = getString(lastNameId)

        override fun getCount(): Int {
            return names.size
        }

        /**
         * For example, row 0 yields R.string.setting_account_settings as its id.
         */
        override fun getItemId(position: Int): Long {
            return nameIds[position].toLong()
        }

        override fun getItem(position: Int): String {
            return names[position]
        }

        fun updateLast() {
            // Only the last slot is rewritten; both lists stay at eight entries, and
            // notifyDataSetChanged redraws the row.
            names[names.lastIndex] = lastName
            nameIds[nameIds.lastIndex] = lastNameId
            notifyDataSetChanged()
        }
    }
}
