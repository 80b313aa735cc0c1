// Stand-in for the MobFox native-ad SDK (com.adsdk), which no registry here serves. It serves no ad
// and calls no network: each request reports "failed to load".
package com.adsdk.sdk.nativeads

import android.content.Context

class NativeAd

interface NativeAdListener {
    fun adLoaded(ad: NativeAd)
    fun adFailedToLoad()
    fun adClicked()
    fun impression()
}

class NativeAdManager(context: Context, requestUrl: String, includeLocation: Boolean, publisherId: String,
                      private val listener: NativeAdListener, requestParams: Any?) {
    fun requestAd() {
        listener.adFailedToLoad()
    }
}
