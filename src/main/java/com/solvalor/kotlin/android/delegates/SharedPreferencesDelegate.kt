/*
 * Backs properties with a private SharedPreferences file, keyed by property name. The runtime type
 * of the default picks the getter, so a null default or one of another type returns the default
 * without reading storage. Writes dispatch on the value's type and commit synchronously, and null
 * or other types are ignored.
 */
package com.solvalor.kotlin.android.delegates

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import kotlin.reflect.KProperty

open class SharedPreferencesDelegate<T>(private val prefsFile: String, private val default: T?) {

  /**
   * The file is opened at construction, so a delegate created before init fails here on the null
   * context.
   */
  private val prefs: SharedPreferences = context!!.getSharedPreferences(prefsFile, Context.MODE_PRIVATE)

  operator fun getValue(thisRef: Any?, prop: KProperty<*>): T? {
    val value: T?

    value = when (default) {
      is Boolean -> prefs.getBoolean(prop.name, default) as T?
      is Int -> prefs.getInt(prop.name, default) as T?
      is String -> prefs.getString(prop.name, default) as T?
      is Long -> prefs.getLong(prop.name, default) as T?
      is Float -> prefs.getFloat(prop.name, default) as T?
      else -> default
    }

    return value
  }

  operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: T?) {
    Log.i("SharedPreferencesDelegate", "prop.name=${prop.name}, value=${value}")
    when (value) {
      is Boolean -> prefs.edit().putBoolean(prop.name, value).commit()
      is Int -> prefs.edit().putInt(prop.name, value).commit()
      is String -> prefs.edit().putString(prop.name, value).commit()
      is Long -> prefs.edit().putLong(prop.name, value).commit()
      is Float -> prefs.edit().putFloat(prop.name, value).commit()
      else -> {
      }
    }
  }

  companion object {

    protected var context: Context? = null

    fun init(context: Context) {
      this.context = context
    }
  }

}
