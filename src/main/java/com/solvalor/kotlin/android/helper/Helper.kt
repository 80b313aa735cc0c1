/*
 * Wraps common activity tasks: passing values through intent extras and bundles, adding,
 * reattaching and removing support fragments by tag, starting activities, and opening browser,
 * email and share choosers. Values that are not strings travel as Gson JSON text, so reading them
 * back needs the same class through getIntentKey or getBundleKey. Activity work goes through the
 * activity and compatActivity references inherited from BaseHelper. The fragment methods force
 * compatActivity with !!, so they need it to be set before they are called.
 */
package com.solvalor.kotlin.android.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.AnimRes
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.google.gson.Gson
import com.solvalor.kotlin.android.extensions.log
import kotlin.reflect.KClass

open class Helper(shared: Any) : BaseHelper(shared) {

    companion object {

        /**
         * A missing extra gives a null string, which Gson turns into a null result. A String is
         * read back raw, as putIntentKey stores it.
         */
        fun <T : Any> getIntentKey(intent: Intent, key: String, cls: Class<T>): T? =
                if (cls == String::class.java) intent.getStringExtra(key) as T? else Gson().fromJson(intent.getStringExtra(key), cls)

        /**
         * Strings go in raw so getIntentKey can return them without parsing. Anything else, null
         * included, is stored as JSON: 42 becomes "42" and null becomes "null", which reads back
         * as null.
         */
        fun putIntentKey(intent: Intent, key: String, value: Any?): Intent = intent.apply {
            when(value) {
                is String -> putExtra(key, value)
                else -> {
                    putExtra(key, Gson().toJson(value))
                }
            }
        }

        /**
         * A missing key or a stored null string gives null without calling Gson. Otherwise the
         * text is parsed as JSON into cls.
         */
        fun <T : Any> getBundleKey(bundle: Bundle, key: String, cls: Class<T>): T? = bundle.getString(key)?.let {
            Gson().fromJson(it, cls)
        }

        /**
         * Unlike putIntentKey, strings are JSON-encoded too, so "a" is stored with its quotes. A
         * null value stores a null string, which getBundleKey reads back as null.
         */
        fun putBundleKey(bundle: Bundle, key: String, value: Any?): Bundle = bundle.apply {
            putString(key, value?.let { Gson().toJson(value) })
        }

    }

    /**
     * Sets both the activity title and the support action bar title; each is skipped when
     * compatActivity or its action bar is null.
     */
    fun setTitle(title: String) : Unit {
        compatActivity?.title = title
        compatActivity?.supportActionBar?.title = title
    }

    /**
     * Returns the fragment already tagged fragTag, or creates one through its no-argument
     * constructor and adds it to the container bindLayoutId. commit only schedules the
     * transaction, so a new fragment may not be attached yet when it is returned.
     */
    fun createFragmentIfNotExists(fragClass: Class<out Fragment>, fragTag: String, @AnimRes animId: Int, @IdRes bindLayoutId: Int): Fragment {
        var fragment: Fragment? = compatActivity!!.supportFragmentManager.findFragmentByTag(fragTag)
        if(fragment == null) {
            try {
                fragment = fragClass.newInstance()

                val transaction = compatActivity!!.supportFragmentManager.beginTransaction()
                transaction.add(bindLayoutId, fragment, fragTag)
                transaction.setCustomAnimations(animId, 0)
                transaction.commit()

            } catch (ex: InstantiationException) {
                // Reflection failures are logged through the activity's log extension, then
                // rethrown unchanged.
                activity?.log?.e(ex)
                throw ex
            } catch (ex: IllegalAccessException) {
                activity?.log?.e(ex)
                throw ex
            }

        } else if(fragment.isDetached) {
            // A detached fragment is attached again. A fragment that is already attached is
            // returned as it is, with no transaction.
            val transaction = compatActivity!!.supportFragmentManager.beginTransaction()
            transaction.attach(fragment)
            transaction.setCustomAnimations(animId, 0)
            transaction.commit()
        }

        // A failed instantiation is logged and thrown on above, with its own cause.
        return fragment!!
    }

    /**
     * Returns true only when a removal was committed. It returns false when no fragment has the
     * tag or the fragment is already being removed, so a repeated call does not queue a second
     * remove.
     */
    fun removeFragmentIfExists(fragTag: String, @AnimRes animId: Int): Boolean {
        val fragment: Fragment? = compatActivity!!.supportFragmentManager.findFragmentByTag(fragTag)
        if(fragment != null) {
            if(fragment.isRemoving) {
                return false
            }

            val transaction = compatActivity!!.supportFragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.setCustomAnimations(0, animId)
            transaction.commit()
        } else {
            return false
        }

        return true
    }

    /**
     * The result is typed Any? because it is a support Fragment for AppCompatActivity or
     * FragmentActivity, a framework Fragment for a plain Activity, and null otherwise. Callers
     * must cast it.
     */
    fun findFragmentByTag(tag: String): Any? {
        return if(activity is AppCompatActivity) {
            (activity as AppCompatActivity).supportFragmentManager.findFragmentByTag(tag)
        } else if(activity is FragmentActivity) {
            (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)
        } else if(activity is Activity) {
            (activity as Activity).fragmentManager.findFragmentByTag(tag)
        } else {
            null
        }
    }

    // Looks up the last non-null fragment in the support fragment manager's list
    fun findTopFragment(): Any? {
        compatActivity?.supportFragmentManager?.let {
            val fragments = it.fragments
            // A null list, an empty list or a list of only null entries falls through to null. For
            // example, [A, B, null] gives B.
            if(fragments != null) {
                for(i in fragments.size - 1 downTo 0) {
                    if(fragments.get(i) != null) {
                        return fragments.get(i)
                    }
                }
            }
        }

        return null
    }

    /**
     * Recomputed on each access from the current activity; null when there is no activity.
     */
    val intent: Intent? get() = activity?.intent

    fun startActivity(intent: Intent) {
        activity?.startActivity(intent)
    }

    /**
     * Uses the defaults of newIntent: no fragment class, no extra and flags 0.
     */
    fun startActivity(cls: Class<out AppCompatActivity>) {
        startActivity(newIntent(cls))
    }

    /**
     * Delegates to the companion parser with the activity's intent. It gives null when there is no
     * intent or the extra is missing.
     */
    fun<T: Any> getIntentKey(key: String, cls: KClass<T>): T? {
        return intent?.let { getIntentKey(it, key, cls.java) }
    }

    /**
     * Reads the extra as a raw string without Gson, so a non-string value stored as JSON comes
     * back as its JSON text.
     */
    fun getIntentKey(key: String): String? = intent?.getStringExtra(key)
    inline fun <reified T : Any> getIntentKey(key: String): T? = getIntentKey(key, T::class)

    /**
     * Assigning flags replaces any earlier flags. fragClass is stored as a Serializable extra,
     * which a Class is, and only when fragClassKey is also given.
     */
    fun newIntent(actClass: Class<*>, fragClass: Class<*>? = null, fragClassKey: String? = null, key: String? = null, value: Any? = null, flags: Int = 0): Intent = Intent(activity, actClass).apply {
        this.flags = flags
        if(fragClass != null && fragClassKey != null) {
            putExtra(fragClassKey, fragClass)
        }

        // Unlike putIntentKey, a Bundle is stored as a Bundle extra, not as JSON, so getIntentKey
        // cannot read it. A null key or value adds no extra.
        if(key != null && value != null) {
            when(value) {
                is String -> putExtra(key, value)

                is Bundle -> putExtra(key, value)

                else -> putExtra(key, Gson().toJson(value))
            }
        }
    }

    /**
     * Converts both KClasses to Java classes for newIntent, so the fragment class travels under
     * fragClassKey.
     */
    fun startFragment(actClass: KClass<*>, cls: KClass<*>, fragClassKey: String, key: String? = null, value: Any? = null, flags: Int = 0) {
        startActivity(
            newIntent(
                actClass.java,
                cls.java,
                fragClassKey,
                key,
                value,
                flags))
    }


    fun openBrowser(url: String?) {
        // A null url starts nothing.
        val intent = Intent(Intent.ACTION_VIEW)
        url?.let {
            // Uri.parse does not validate the text, so a malformed url still produces an intent.
            intent.data = Uri.parse(it)
            startActivity(intent)
        }
    }

    /**
     * Wraps the single recipient in an array, because EXTRA_EMAIL expects a String array.
     */
    fun sendEmail(recipient: String, subject: String, body: String, chooserTitle: String) {
        sendEmail(arrayOf(recipient), subject, body, chooserTitle)
    }

    fun sendEmail(recipients: Array<String>, subject: String, body: String, chooserTitle: String?) {
        // A null chooserTitle falls back to a fixed English prompt. If starting the chooser throws
        // ActivityNotFoundException, a short toast is shown instead.
        val chooser = chooserTitle ?: "Send us a message..."
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
        }

        intent.apply {
            putExtra(Intent.EXTRA_EMAIL, recipients)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }

        try {
            startActivity(Intent.createChooser(intent, chooser))
        } catch(ex: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    fun share(chooserTitle: String, title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)

        intent.apply {
            type = "text/*"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }

        try {
            startActivity(Intent.createChooser(intent, chooserTitle))
        } catch(ex: ActivityNotFoundException) {
            Toast.makeText(activity, "Couldn't find any apps to share.", Toast.LENGTH_SHORT).show()
        }
    }

}
