package com.solvalor.kotlin.android.delegates

import android.os.Bundle

import com.solvalor.kotlin.android.helper.Helper

import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class BundleDelegate<T : Any>(private val bundle: Bundle, private val keyClass: KClass<T>, private val default: T? = null) {

  /**
   * The property name is the bundle key.
   */
  operator fun getValue(thisRef: Any?, prop: KProperty<*>): T? {
    val value: T?
    if (keyClass.java.isPrimitive || keyClass.java == String::class.java) {
      // primitive classes cannot cast their boxed values, so cast via the wrapper type
      value = keyClass.javaObjectType.cast(bundle.get(prop.name))
      // Only primitive and String values fall back to default. The Helper branch returns its
      // result unchanged, even null.
      if (value == null) {
        return default
      }
    } else {
      value = Helper.getBundleKey(bundle, prop.name, keyClass.java)
    }
    return value
  }

  operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: T?) {
    // A String is stored as it is, since getValue reads Strings back unparsed.
    if (value is String) bundle.putString(prop.name, value) else Helper.putBundleKey(bundle, prop.name, value)
  }
}
