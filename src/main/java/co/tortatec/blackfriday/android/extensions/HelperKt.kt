/*
 * Extension that gives Helper a default Google AdRequest with no options.
 */
package co.tortatec.blackfriday.android.extensions

import com.google.android.gms.ads.AdRequest
import com.solvalor.kotlin.android.helper.Helper

fun Helper.newGoogleAdRequest() = AdRequest.Builder()
        .build()
