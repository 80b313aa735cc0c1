/*
 * Shows a catalog's pages one per screen in a swipeable pager, opening at the page named in the
 * launching intent. onCreate reads the catalog and a one-based start page from intent extras,
 * attaches a state-saving fragment adapter, and refreshes the "n of total" title and the ad on
 * every page selection. Each page the adapter builds starts a load through the shared CatalogCache
 * and registers its fragment as a pager listener; destroying that page removes the listener and
 * cancels the load. The zero-based pager position goes through the "page" bundle key when the
 * activity is recreated.
 */
package co.tortatec.blackfriday.android.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.ViewGroup

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.app.BFActivity
import co.tortatec.blackfriday.android.fragments.CatalogPageFragment
import co.tortatec.blackfriday.android.util.CatalogCache
import co.tortatec.blackfriday.api.Catalog
import co.tortatec.blackfriday.api.CatalogPage

import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.log

class CatalogPageActivity : BFActivity() {

    var catalog: Catalog? = null
        set(value) {
            field = value
        }

    var pager: ViewPager? = null
        set(value) {
            field = value
        }

    var adapter: PagerAdapter? = null
        set(value) {
            field = value
        }
    /**
     * Reading never yields null: it is the pager position, or 0 when there is no pager, and
     * assigning null selects position 0.
     */
    var currentPageNum: Int?
        get() = pager?.currentItem ?: 0
        set(value) {
            pager?.currentItem = value ?: 0
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_page)
        catalog = helper.getIntentKey("catalog", Catalog::class)
        // The intent's page is one-based and falls back to 1 when the stub or its page is missing,
        // so page 3 becomes position 2 below.
        val page = helper.getIntentKey("catalog_page", CatalogPage::class)?.page ?: 1

        pager = findViewById(R.id.catalog_pages)
        // One page is kept on each side of the current one, so up to three positions can be
        // loading at once.
        pager?.setOffscreenPageLimit(1)
        adapter = CatalogPageFragmentAdapter()
        pager?.adapter = adapter
        pager?.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                bindCatalogPageNum(position)
                bindGoogleAd(R.id._ad_view)
            }
        })
        currentPageNum = page - 1
        // When the start position is 0 the pager's item does not change and no page-selected
        // callback fires, so the title and ad are bound directly.
        bindCatalogPageNum(page - 1)
        bindGoogleAd(R.id._ad_view)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        log.i("saving page $currentPageNum to instance state")
        // Saves the zero-based position.
        outState?.putInt("page", currentPageNum ?: 0)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            log.i("restoring page $currentPageNum from instance state")
            // This runs after onCreate has applied the intent's page, so the saved position
            // replaces it; the log above still shows the position from before the restore.
            currentPageNum = savedInstanceState.getInt("page")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_catalog_pager, menu)
        return true
    }

    fun bindCatalogPageNum(position: Int) {
        // Position 0 in a 12-page catalog passes 1 and 12 to num_of_total, and the total falls
        // back to 1 when the cached catalog has no page list.
        title = getString(R.string.num_of_total, position + 1, CatalogCache.init(catalog).catalog.pages?.size ?: 1)
    }

    inner class CatalogPageFragmentAdapter() : FragmentStatePagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            // Starts loading the page before its fragment is built. The fragment is also added as
            // a page-change listener until destroyItem drops it.
            CatalogCache.init(catalog).loadPage(position)
            val frag = CatalogPageFragment(CatalogCache.init(catalog).getPageStub(position))
            pager?.addOnPageChangeListener(frag)
            return frag
        }

        override fun getCount(): Int {
            // The count comes from the activity's catalog rather than from the cache, so a null
            // catalog or page list leaves the pager empty.
            return catalog?.pages?.size ?:  0
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
            // The object is the fragment built in getItem, which was registered there as a
            // listener.
            pager?.removeOnPageChangeListener(obj as ViewPager.OnPageChangeListener)
            CatalogCache.init(catalog).cancelPage(position)
        }
    }
}
