/*
 * Exposes device facts read through a Context that init must set first: the app's version code, a
 * display model name and a stable device id. VERSION_CODE is read again on each access, while
 * MODEL and UUID are computed once on first use. UUID reuses the id saved in shared preferences;
 * otherwise it derives one from the Android ID, the telephony device id or a random value, then
 * stores it.
 */
package com.solvalor.kotlin.android

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.UnsupportedEncodingException
import java.util.UUID

object Device {

    private var context: Context? = null

    fun init(context: Context) {
        this.context = context
    }

    val VERSION_CODE: Int
        get() {
            val packageManager = context?.packageManager
            val packageInfo = packageManager?.getPackageInfo(context?.packageName, 0)
            return packageInfo!!.versionCode
        }

    val MODEL: String by lazy {
        val MANUFACTURER = Build.MANUFACTURER
        val MODEL = Build.MODEL
        // When the model name already starts with the manufacturer, only the model is used, so the
        // manufacturer is not repeated.
        if (MODEL.startsWith(MANUFACTURER)) Strings.capitalize(MODEL) else Strings.capitalize(MANUFACTURER) + " " + MODEL
    }

    private var PREFS_FILE = "device_id"
    private var PREFS_DEVICE_ID = "device_id"
    val UUID: String by lazy {
        val ctx = this.context!!
        val prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val id = prefs.getString(PREFS_DEVICE_ID, null)
        val uuid: UUID

        if (id != null) {
            uuid = java.util.UUID.fromString(id)
        } else {
            val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)

            // Use the Android ID unless it's broken, in which case fallback on deviceId,
            // unless it's not available, then fallback on a random number which we store
            // to a prefs file
            try {
                if (androidId != "9774d56d682e549c") {
                    uuid = java.util.UUID.nameUUIDFromBytes(androidId.toByteArray())
                } else {
                    val deviceId = (ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                    uuid = if (deviceId != null) java.util.UUID.nameUUIDFromBytes(deviceId.toByteArray())
                           else java.util.UUID.randomUUID()
                }
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
            // Saving the id makes later runs take the stored-id branch, so even a random fallback
            // stays fixed.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit()
        }
        uuid.toString()
    }
}
