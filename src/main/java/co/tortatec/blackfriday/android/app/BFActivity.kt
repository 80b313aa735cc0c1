/*
 * Base activity for the app's screens, which sets up the action bar, a Facebook CallbackManager, a
 * MobFox native ad manager and the default Calligraphy font in onCreate. When a plain BFActivity
 * is started with a fragment class extra, it hosts that fragment in a single-fragment layout;
 * startFragment produces such launches. Loaded native ads go to callbacks queued through
 * addMobFoxCallback. Back presses are offered first to the top BFFragment. A loader overlay is
 * inflated the first time showLoader is called and is then reused by showLoader and hideLoader.
 */
package co.tortatec.blackfriday.android.app

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.activity.MainActivity
import co.tortatec.blackfriday.android.extensions.newGoogleAdRequest
import co.tortatec.blackfriday.api.BFError

import com.adsdk.sdk.nativeads.NativeAd
import com.adsdk.sdk.nativeads.NativeAdListener
import com.adsdk.sdk.nativeads.NativeAdManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.CallbackManager
import com.google.android.gms.ads.AdView
import com.solvalor.kotlin.android.app.BaseFragmentActivity
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.extensions.show

import kotlin.reflect.KClass

import uk.co.chrisjenx.calligraphy.CalligraphyConfig
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BFActivity : BaseFragmentActivity(), Response.ErrorListener {

    /**
     * Stays null until the first showLoader call; after that the same overlay view stays attached
     * and is only shown or hidden.
     */
    private var loader: View? = null
    private var fragment: Fragment? = null

    /**
     * Looks up the overlay's ImageView on every read and casts its drawable, so it is only read
     * after showLoader has inflated the overlay.
     */
    private val loaderDrawable: AnimationDrawable
        get() {
            val loaderImage = loader?.findViewById<ImageView>(R.id.loader)
            return loaderImage?.drawable as AnimationDrawable
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.apply {
            setIcon(R.drawable.logo_icon_with_padding)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.logo_icon_with_padding_back)
            setDisplayShowHomeEnabled(false)
        }

        // Receives results through onActivityResult below.
        callbackManager = CallbackManager.Factory.create()
        mobfox = NativeAdManager(this, "http://my.mobfox.com/request.php", false, getString(R.string.mobfox_publisher_id_live), object: NativeAdListener {
            override fun adLoaded(ad: NativeAd) {
                // Copying and then clearing before invoking makes each queued callback run for one
                // loaded ad only; callbacks added while these run wait for the next ad.
                val callbacks = ArrayList(mobfoxCallbacks)
                mobfoxCallbacks.clear()
                callbacks.forEach {
                    it(ad)
                }
            }

            override fun adFailedToLoad() {
                log.i("MobFox: Ad failed to load")
            }

            override fun adClicked() {
            }

            override fun impression() {
            }
        }, null)

        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_lt_reg))
                .setFontAttrId(R.attr.fontPath)
                .build())

        // The extra is read under INTENT_FRAGMENT_CLASS, the key that startFragment passes to
        // helper.
        val fragmentClass = intent.getSerializableExtra(INTENT_FRAGMENT_CLASS)

        // Comparing canonical names means only an instance of BFActivity itself, not of a
        // subclass, inflates activity_single and hosts the fragment here.
        if (fragmentClass != null && javaClass.canonicalName == BFActivity::class.java.canonicalName) {
            setContentView(R.layout.activity_single)
            // The fragment is placed in R.id.activity_root under SINGLE_FRAGMENT_TAG with a
            // slide-in-left animation.
            fragment = helper.createFragmentIfNotExists(fragmentClass as Class<Fragment>,
                    SINGLE_FRAGMENT_TAG, android.R.anim.slide_in_left, R.id.activity_root)
        }
    }

    var callbackManager: CallbackManager? = null
    var mobfox: NativeAdManager? = null
    /**
     * Queue of callbacks waiting for the next adLoaded; each is dropped once it has run.
     */
    private val mobfoxCallbacks = mutableListOf<((NativeAd) -> Unit)>()
    fun addMobFoxCallback(callback: ((NativeAd) -> Unit)) {
        mobfoxCallbacks.add(callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results so that callbacks registered with callbackManager complete.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when {
            item?.itemId == android.R.id.home -> {
                // On any activity but MainActivity, Home relaunches MainActivity with
                // FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above an existing
                // MainActivity in the task. On MainActivity the press is consumed and nothing
                // happens.
                if (this !is MainActivity) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    // Support the calligraphy.
    override fun attachBaseContext(newBase: Context) {
        // The wrapper lets Calligraphy apply the font set by CalligraphyConfig.initDefault in
        // onCreate to the views it inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onErrorResponse(error: VolleyError?) {
        error?.printStackTrace()
        // When parsing gives no error or no message, "Error Occurred" is logged instead, along
        // with whether the VolleyError itself was null.
        val err = BFError.parseError(error)
        log.i((err?.message ?: "Error Occurred") + " error is null " + (error == null))
    }

    override fun onBackPressed() {
        val currFragment = helper.findTopFragment()
        // A BFFragment returning true lets the default back handling run; returning false means
        // the fragment handled the press itself.
        if (currFragment is BFFragment) {
            if (currFragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Start new fragment
     * @param fragClass - class of fragment.
     * @param key - parameter name for fragment.
     * @param value - value for fragment parameter.
     */
    fun startFragment(fragClass: KClass<*>, key: String, value: Any) {
        // BFActivity::class is passed as the host class, so the new screen goes through the
        // single-fragment branch of onCreate.
        helper.startFragment(BFActivity::class, fragClass, INTENT_FRAGMENT_CLASS, key, value)
    }


    /**
     * If no view has viewId, the safe call skips loading the ad.
     */
    fun bindGoogleAd(viewId: Int) {
        val request = helper.newGoogleAdRequest()
        (findViewById<AdView>(viewId))?.loadAd(request)
    }

    fun showLoader() {
        if (loader == null) {
            // The overlay is inflated with attachToRoot false and then added by hand, so it is
            // attached to the content view exactly once.
            loader = layoutInflater.inflate(R.layout.loader_overlay, findViewById(android.R.id.content), false)
            (findViewById<View>(android.R.id.content) as ViewGroup).addView(loader)
        }
        // The animation restarts on every call, even when the loader is already visible.
        loaderDrawable?.start()

        loader?.show()
    }

    fun hideLoader() {
        // Does nothing if showLoader was never called.
        if (loader != null) {
            loaderDrawable?.stop()
            loader?.hide()
        }
    }


    companion object {
        val INTENT_FRAGMENT_CLASS = "fragment_class"
        val SINGLE_FRAGMENT_TAG = "single_fragment"
    }
}
