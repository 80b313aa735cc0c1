/*
 * Main screen with four tabbed sections (news, stores, categories, wishlist) shown in a pager that
 * is kept in step with action-bar tabs in both directions. Selecting a tab moves the pager, and
 * swiping the pager selects the matching tab and sets the action-bar title. On creation it also
 * shows an email subscription screen on first launch, routes deep-link extras from its intent to a
 * news, product or store screen, and initializes mobile ads. A shared companion flag tracks
 * whether the activity has been destroyed: it becomes false on resume and true on destroy.
 */
package co.tortatec.blackfriday.android.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.view.ViewGroup

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.fragments.CategoriesFragment
import co.tortatec.blackfriday.android.fragments.EmailSubscribeFragment
import co.tortatec.blackfriday.android.fragments.NewsFragment
import co.tortatec.blackfriday.android.fragments.NewsItemFragment
import co.tortatec.blackfriday.android.fragments.ProductFragment
import co.tortatec.blackfriday.android.fragments.StoreFragment
import co.tortatec.blackfriday.android.fragments.StoresFragment
import co.tortatec.blackfriday.android.fragments.WishlistFragment
import co.tortatec.blackfriday.android.util.BFSettings

import com.google.android.gms.ads.MobileAds
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.log

class MainActivity : BFActivity(), ActionBar.TabListener {

    var mViewPager: ViewPager? = null
    var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * These fields hold the fragments the adapter creates on first request, so later requests for
     * a position return the same instance.
     */
    var mNewsFragment: NewsFragment? = null
    var mStoresFragment: StoresFragment? = null
    var mSearchFragment: CategoriesFragment? = null
    var mUserFragment: WishlistFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        setContentView(R.layout.activity_main)

        val actionBar = supportActionBar
        actionBar?.navigationMode = ActionBar.NAVIGATION_MODE_TABS

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        mViewPager = findViewById(R.id.pager)
        // With four pages and a limit of 3, all sections stay alive, and switching tabs does not
        // rebuild them.
        mViewPager?.offscreenPageLimit = 3
        mViewPager?.adapter = mSectionsPagerAdapter
        // Swiping selects the tab with the same index, which keeps tab order and page order
        // aligned; the tab listener does the reverse in onTabSelected.
        mViewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                actionBar?.setSelectedNavigationItem(position)
                actionBar?.title = mSectionsPagerAdapter?.getPageTitle(position)
            }
        })

        // The range 0..count-1 is 0..3, so one tab is added per page, each with that page's icon,
        // and this activity is the tab listener.
        for (i in 0..(mSectionsPagerAdapter as SectionsPagerAdapter).count - 1) {
            actionBar?.addTab(actionBar.newTab().setIcon(mSectionsPagerAdapter?.getPageIcon(i)).setTabListener(this))
        }

        // The email subscription is offered once, on the first launch, over the tabs.
        if (BFSettings.hasOfferedEmailSubscribe != true) {
            // The flag is saved before the screen opens, so the offer is not repeated even if the
            // user leaves it at once.
            BFSettings.hasOfferedEmailSubscribe = true
            helper.startFragment(BFActivity::class, EmailSubscribeFragment::class, BFActivity.INTENT_FRAGMENT_CLASS)
        }

        handleDeepLinks()

        MobileAds.initialize(this, BaseApplication.instance.getString(R.string.admob_app_id))
    }

    override fun onResume() {
        super.onResume()
        // Every instance writes the same companion flag, so it reflects the most recent resume or
        // destroy among them.
        MainActivity.isDestroyed = false
    }

    override fun onDestroy() {
        super.onDestroy()
        MainActivity.isDestroyed = true
    }

    override fun onTabSelected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {
        // A null tab selects page 0.
        mViewPager?.currentItem = tab?.position ?: 0
    }

    /**
     * Extras are checked in order (news, product, then store), and only the first one present is
     * acted on, because the earlier branches return.
     */
    fun handleDeepLinks() {
        val openNewsId = intent.getStringExtra("openNewsId")
        if (openNewsId != null) {
            startFragment(NewsItemFragment::class, "news_id", openNewsId)
            return
        }

        val openProductId = intent.getStringExtra("openProductId")
        if (openProductId != null) {
            startFragment(ProductFragment::class, "product_id", openProductId)
            return
        }

        val openStoreSlug = intent.getStringExtra("openStoreSlug")
        if (openStoreSlug != null) {
            val openCatalogSlug = intent.getStringExtra("openCatalogSlug")
            // Router puts the zero-based page number as a string; absent, it stays null and the
            // first page opens. The catalog slug may be null and is passed on as is.
            val openCatalogPageNumber = intent.getStringExtra("openCatalogPageNumber")
            // Builds a BFActivity intent that hosts StoreFragment and carries the store slug, then
            // adds the catalog slug and page number as string extras.
            val storeIntent = helper.newIntent(BFActivity::class.java, StoreFragment::class.java, BFActivity.INTENT_FRAGMENT_CLASS, "store_slug", openStoreSlug)
            storeIntent.putExtra("catalog_slug", openCatalogSlug)
            storeIntent.putExtra("catalog_page_number", openCatalogPageNumber)
            startActivity(storeIntent)
        }
    }

    override fun onTabReselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {

    }

    override fun onTabUnselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {

    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * A fragment is created only on the first request for its position and reused after that;
         * positions outside 0..3 yield null.
         */
        override fun getItem(position: Int): Fragment? {
            when (position)
            {
                0 -> {
                    if (mNewsFragment == null) mNewsFragment = NewsFragment()
                    return mNewsFragment
                }
                1 -> {
                    if (mStoresFragment == null) mStoresFragment = StoresFragment()
                    return mStoresFragment
                }
                2 -> {
                    if (mSearchFragment == null) mSearchFragment = CategoriesFragment()
                    return mSearchFragment
                }
                3 -> {
                    if (mUserFragment == null) mUserFragment = WishlistFragment()
                    return mUserFragment
                }
            }
            return null
        }

        override fun getCount(): Int {
            return 4
        }

        /**
         * Positions outside 0..3 get an empty title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            when (position)
            {
                0 -> return getString(R.string.tab_home)
                1 -> return getString(R.string.tab_store)
                2 -> return getString(R.string.tab_categories)
                3 -> return getString(R.string.tab_user)
            }
            return ""
        }

        /**
         * Positions outside 0..3 get no icon.
         */
        fun getPageIcon(position: Int): Drawable? {
            when (position)
            {
                0 -> return resources.getDrawable(R.drawable.home_tab_icon)
                1 -> return resources.getDrawable(R.drawable.stores_tab_icon)
                2 -> return resources.getDrawable(R.drawable.search_tab_icon)
                3 -> return resources.getDrawable(R.drawable.user_tab_icon)
            }
            return null
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            super.destroyItem(container, position, item)
            log.i("destroying $item")
        }
    }

    companion object {
        /**
         * Starts as true, so it reads as destroyed until some MainActivity has resumed.
         */
        var isDestroyed = true
    }
}
