/*
 * Base fragment that adds shared behaviour to the app's screens. Through the fragment lifecycle it
 * turns on the options menu, reports a screen view on each resume and drops any login callback on
 * pause. The wishlist helpers send Volley requests, and this class also acts as their error
 * listener. onErrorResponse shows a toast and hides the loader. The loader overlay is shared
 * state: once initLoader has inflated one, showLoader and hideLoader toggle it, and until then
 * they pass the call to the host BFActivity.
 */
package co.tortatec.blackfriday.android.app

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import co.tortatec.blackfriday.R
import co.tortatec.blackfriday.android.fragments.LoginFragment
import co.tortatec.blackfriday.android.util.BFSettings
import co.tortatec.blackfriday.api.BFError
import co.tortatec.blackfriday.api.BFRequest
import co.tortatec.blackfriday.api.BFResponse
import co.tortatec.blackfriday.api.Shareable

import com.adsdk.sdk.nativeads.NativeAd
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.clevertap.android.sdk.CleverTapAPI
import com.facebook.CallbackManager
import com.google.android.gms.analytics.HitBuilders
import com.solvalor.kotlin.android.app.BaseApplication
import com.solvalor.kotlin.android.app.BaseFragment
import com.solvalor.kotlin.android.extensions.helper
import com.solvalor.kotlin.android.extensions.log
import com.solvalor.kotlin.android.extensions.show
import com.solvalor.kotlin.android.extensions.hide
import com.solvalor.kotlin.android.volley.BlackholeRequest

import kotlin.reflect.KClass

open class BFFragment : BaseFragment(), Response.ErrorListener {
    /**
     * Lazy, so the default instance is fetched only on first use.
     */
    protected val cleverTap by lazy { CleverTapAPI.getDefaultInstance(BaseApplication.instance) }

    /**
     * Null when the fragment is detached; a host that is not a BFActivity makes the cast throw.
     */
    protected val bfActivity: BFActivity?
        get() = activity as BFActivity?

    protected var shareable: Shareable? = null

    /**
     * Overlay created by initLoader; while null, loader calls go to the host activity.
     */
    private var loader: View? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Without this, menu callbacks such as onOptionsItemSelected here and in subclasses are
        // not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        val tracker = (BaseApplication.instance as BFApp).getDefaultTracker()
        if (tracker != null) {
            // Uses the runtime subclass name, so each screen reports under its own name.
            tracker.setScreenName(this::class.java.simpleName)
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    override fun onPause() {
        super.onPause()
        // Undoes the registration made in showLogin, so a login callback lasts only until the next
        // pause.
        LoginFragment.unregisterCallback(this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_share -> {
                if (shareable != null) {
                    // The !! assumes the fragment is attached when the menu item is picked.
                    helper.share("Share this", "", shareable?.shareText(activity!!) ?: "")
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onErrorResponse(error: VolleyError?) {
        error?.printStackTrace()
        val responseError = BFError.parseError(error)
        // Message precedence is the parsed server error message, then the Volley message, then the
        // fixed fallback text.
        toast(responseError?.message ?: error?.message ?: "An error occurred.")
        log.i("${responseError?.message ?: "Error Occurred"} error is null ${error == null}")
        hideLoader()
    }

    fun startFragment(fragClass: KClass<*>, key: String? = null, value: Any? = null) {
        helper.startFragment(BFActivity::class, fragClass, BFActivity.INTENT_FRAGMENT_CLASS, key, value)
    }

    /**
     * Example: before initLoader, loader is null and the activity's loader is shown; after
     * initLoader, only the fragment's overlay is shown.
     */
    fun showLoader() {
        loader?.show()
        if (loader == null && activity is BFActivity) {
            (activity as BFActivity).showLoader()
        }
    }

    fun hideLoader() {
        loader?.hide()
        if (loader == null && activity is BFActivity) {
            (activity as BFActivity).hideLoader()
        }
    }

    /**
     * Any exception while building or showing the toast is printed and becomes a null return.
     */
    fun toast(text: String, long: Boolean = false): Toast? {
        try {
            val duration = if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            val toast = Toast.makeText(activity, text, duration)
            toast.show()
            return toast
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun toast(textId: Int, long: Boolean = false): Toast? {
        try {
            val duration = if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            val toast = Toast.makeText(activity, textId, duration)
            toast.show()
            return toast
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun getCallbackManager(): CallbackManager? {
        return (activity as BFActivity?)?.callbackManager
    }

    /**
     * A null productId returns without sending a request or calling either callback. On an auth
     * failure the user is logged out before error runs; error is called for every failure.
     */
    fun saveToWishlist(productId: Int?, callback: () -> Unit = {}, error: (VolleyError?) -> Unit = {}) {
        if (productId == null) {
            return
        }
        BFRequest(this, "shoppingList", mapOf(Pair("productId", productId.toString())), BFResponse::class).send({ _: BFResponse ->
            toast(R.string.wishlist_save_success)
            callback()
        }, { e: VolleyError? ->
            if (e is AuthFailureError) {
                BFSettings.logout(activity!!, true)
                toast(e.toString())
            }
            error(e)
        })
    }

    fun unsaveFromWishlist(productId: Int?, callback: () -> Unit = {}, error: (VolleyError?) -> Unit = {}) {
        if (productId == null) {
            return
        }
        // Unlike saveToWishlist, failures go straight to error with no logout.
        BFRequest(this, Request.Method.DELETE, "shoppingList?productId=$productId", BFResponse::class).send({ _: BFResponse ->
            toast(R.string.wishlist_remove_success)
            callback()
        }, error)
    }

    fun inflateListFooterLoader(inflater: LayoutInflater, lv: ViewGroup?): View {
        // Not attached to lv (attachToRoot false), so the caller must add it as the list footer;
        // the animation starts at once.
        val footer = inflater.inflate(R.layout.listitem_footer_loader, lv, false)
        val loader = resources.getDrawable(R.drawable.loader) as AnimationDrawable
        val loaderImage = footer.findViewById<ImageView>(R.id.loader_image)
        loaderImage.setImageDrawable(loader)
        loader.start()
        return footer
    }

    fun initLoader(parent: ViewGroup?) {
        // The null guard means repeat calls add no second overlay to parent.
        if (loader == null) {
            loader = activity?.layoutInflater?.inflate(R.layout.loader_overlay, parent, false)!!
            val loaderImage = loader?.findViewById<ImageView>(R.id.loader)
            val loaderDrawable = loaderImage?.drawable as AnimationDrawable?
            loaderDrawable?.start()
            parent?.addView(loader)
        }
    }

    fun showLogin(callback: (LoginFragment) -> Unit = {}) {
        // The callback is registered before the fragment is created; a fragment tagged
        // "login_fragment" is created only if none exists.
        LoginFragment.registerCallback(this, callback)
        helper.createFragmentIfNotExists(LoginFragment::class.java, "login_fragment", R.anim.abc_slide_in_bottom, android.R.id.content)
    }

    fun trigger(url: String?) {
        if (url != null) {
            // Fire-and-forget: the response body is ignored and a null url sends nothing.
            BlackholeRequest(url).send({ _: String -> })
        }
    }

    open fun onBackPressed(): Boolean {
        // The base always returns true; subclasses override it to change what the host is told.
        return true
    }

    fun loadMobFoxAd(callback: (NativeAd?) -> Unit) {
        // The callback is registered before the ad request; without a BFActivity host, neither
        // step runs.
        bfActivity?.addMobFoxCallback(callback)
        bfActivity?.mobfox?.requestAd()
    }
}
