/*
 * Extension functions on Android View let a parent view reach a child by id and change its
 * visibility, text, images, text colour, enabled or selected state and listeners without casting
 * at each call site. Most child-id overloads look the child up with findViewById and do nothing
 * when it is absent or is the wrong widget type. setViewFont walks a view tree through
 * recurseViewChildren and applies an asset font by reflection. withSize waits for layout to give
 * the view a size, isOnScreen compares screen coordinates with the Display dimensions, and
 * animateFade cross-fades two children.
 */
package com.solvalor.kotlin.android.extensions

import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation

import com.solvalor.kotlin.android.Display
import com.solvalor.kotlin.android.image.PendingImageLoaderFactory

/**
 * A group first passes the font to every leaf below it, and then the group itself still gets the
 * reflective setTypeface attempt like any other view. fontStringId is a string resource whose
 * value is the asset path given to Typeface.createFromAsset.
 */
fun android.view.View.setViewFont(fontStringId: Int) {
    if (this is android.view.ViewGroup) {
        recurseViewChildren(this) {
            it?.setViewFont(fontStringId)
        }
    }

    // Only views exposing setTypeface(Typeface) get the font
    val setTypefaceMethod: java.lang.reflect.Method
    try {
        // getMethod also finds public methods a class inherits, so a TextView subclass matches
        // through TextView.setTypeface(Typeface).
        setTypefaceMethod = this.javaClass.getMethod("setTypeface", Typeface::class.java)
    } catch (e: NoSuchMethodException) {
        return
    }

    if (setTypefaceMethod == null) {
        return
    }
    try {
        val font = context.resources.getString(fontStringId)
        setTypefaceMethod.invoke(this, Typeface.createFromAsset(context.assets, font))
    } catch (e: IllegalAccessException) {
        e.printStackTrace()
    } catch (e: java.lang.reflect.InvocationTargetException) {
        e.printStackTrace()
    }
}

/**
 * The recursor is called only on leaf views, never on a ViewGroup itself, going depth-first in
 * child index order. A null v is not a ViewGroup, so the recursor is called with null.
 */
fun android.view.View.recurseViewChildren(v: android.view.View?, recursor: (android.view.View?) -> Unit) {
    if (v !is android.view.ViewGroup) {
        recursor(v)
    } else {
        // With childCount 0 the range 0..-1 is empty, so an empty group produces no recursor
        // calls.
        for (i in 0..v.childCount - 1) {
            recurseViewChildren(v.getChildAt(i), recursor)
        }
    }
}

fun android.view.View.show() {
    visibility = android.view.View.VISIBLE
}

fun android.view.View.show(childId: Int) {
    findViewById<android.view.View>(childId)?.show()
}

/**
 * GONE takes the view out of layout, while invisible() keeps its space.
 */
fun android.view.View.hide() {
    visibility = android.view.View.GONE
}

fun android.view.View.hide(childId: Int) {
    findViewById<android.view.View>(childId)?.hide()
}

fun android.view.View.invisible() {
    visibility = android.view.View.INVISIBLE
}

/**
 * INVISIBLE and GONE both read as false. Only this view's own flag is checked, not whether its
 * ancestors are shown.
 */
val android.view.View.isVisible: Boolean get() = visibility == android.view.View.VISIBLE

fun android.view.View.bindImage(url: String?) {
    url?.let {
        PendingImageLoaderFactory.load(this, it)
    }

}

/**
 * The callback runs at once if both sides are already positive. Otherwise it runs on the first
 * global layout pass where both are positive: a pass reporting 0x120 is skipped, and a later
 * 300x120 calls callback(300, 120). The listener removes itself first, so the callback runs once.
 */
fun android.view.View.withSize(callback: (width: Int, height: Int) -> Unit) {
    if (width > 0 && height > 0) {
        callback(width, height)
        return
    }

    viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (height > 0 && width > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                callback(width, height)
            }
        }
    })

}

/**
 * The view counts as on screen unless it lies wholly past one edge, and touching an edge counts.
 * For x = -300 and width 300 the sum is 0, which is not below 0, so the result is true; x = -301
 * gives false.
 */
fun android.view.View.isOnScreen(): Boolean {
    val location = intArrayOf(-1, -1)

    getLocationOnScreen(location)

    if (location[0] + width < 0) {
        return false
    }
    if (location[1] + height < 0) {
        return false
    }
    if (location[0] > Display.screenWidth) {
        return false
    }
    if (location[1] > Display.screenHeight) {
        return false
    }

    return true
}

/**
 * A null drawable leaves the view unchanged. An ImageView gets the drawable as its content, and
 * any other view gets it as its background.
 */
fun android.view.View.bindImage(drawable: android.graphics.drawable.Drawable?) {
    drawable?.let {
        when (this) {
            is android.widget.ImageView -> setImageDrawable(drawable)
            else -> background = drawable
        }
    }
}

fun android.view.View.bindImage(childId: Int, drawable: android.graphics.drawable.Drawable?) {
    findViewById<android.view.View?>(childId)?.bindImage(drawable)
}

/**
 * A receiver that is not an ImageView ignores the resource id.
 */
fun android.view.View.bindImage(drawableId: Int) {
    when (this) {
        is android.widget.ImageView -> setImageResource(drawableId)
    }
}

fun android.view.View.bindImage(childId: Int, drawableId: Int) {
    findViewById<android.view.View?>(childId)?.bindImage(drawableId)
}

fun android.view.View.bindButtonImage(childId: Int, drawableId: Int) {
    findViewById<android.view.View?>(childId)?.bindImage(drawableId)
    // The cast throws when the child is missing or is not a Button. The drawable is placed on the
    // left at its intrinsic size.
    var button = findViewById<android.view.View?>(childId) as android.widget.Button
    button.setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(drawableId), null, null, null)
}

fun android.view.View.bindImage(viewId: Int, url: String?) {
    findViewById<android.view.View?>(viewId)?.bindImage(url)

}

fun android.view.View.bindBackground(childId: Int, drawableId: Int) {
    findViewById<android.view.View?>(childId)?.setBackgroundResource(drawableId)
}

fun android.view.View.bindText(textId: Int) {
    when (this) {
        is android.widget.TextView -> setText(textId)
    }
}

/**
 * A view that is not a TextView ignores the text.
 */
fun android.view.View.bindText(text: String) {
    when (this) {
        is android.widget.TextView -> setText(text)
    }
}

fun android.view.View.bindText(textViewId: Int, text: CharSequence?) {
    findViewById<android.widget.TextView?>(textViewId)?.setText(text)
}

fun android.view.View.bindText(textViewId: Int, textId: Int) {
    findViewById<android.view.View?>(textViewId)?.bindText(textId)
}

fun android.view.View.bindTextColor(textViewId: Int, colorId: Int) {
    // A missing child, or one that is not a TextView, is skipped through as?.
    val textView = findViewById<android.view.View?>(textViewId) as? android.widget.TextView
    textView?.setTextColor(resources.getColor(colorId))
}

fun android.view.View.setEnabled(childId: Int, state: Boolean?) {
    // A null state disables the child.
    findViewById<android.view.View?>(childId)?.setEnabled(state ?: false)
}

fun android.view.View.isEnabled(childId: Int): Boolean {
    // Returns false when no child has that id.
    return findViewById<android.view.View?>(childId)?.isEnabled() ?: false
}

/**
 * Returns default when the child is missing or is not a TextView. A TextView that is found returns
 * its text, even when that text is empty.
 */
fun android.view.View.getText(textViewId: Int, default: CharSequence = ""): CharSequence {
    var textView = findViewById<android.view.View?>(textViewId)
    if (textView != null) {
        if (textView is android.widget.TextView) {
            return textView.text
        }
    }
    return default
}

fun android.view.View.setOnClickListener(childId: Int, clickListener: android.view.View.OnClickListener) {
    findViewById<android.view.View?>(childId)?.setOnClickListener(clickListener)
}

fun android.view.View.setOnClickListener(childId: Int, clickListener: (View) -> Unit) {
    findViewById<android.view.View?>(childId)?.setOnClickListener { view ->
        clickListener(view)
    }
}


fun android.view.View.setOnTouchListener(childId: Int, touchListener: (View, MotionEvent) -> Boolean) {
    findViewById<android.view.View?>(childId)?.setOnTouchListener { view, event ->
        touchListener(view, event)
    }
}

fun android.view.View.setSelected(childId: Int, selected: Boolean) {
    findViewById<android.view.View?>(childId)?.setSelected(selected)
}

/**
 * Both children must exist, because their lookups are used as non-null. Visibility changes as each
 * animation starts: the outgoing view is set GONE as its fade begins, and the incoming view is
 * made VISIBLE as its fade begins. Both animations use the same duration, 100 ms by default.
 */
fun android.view.View.animateFade(fadeOutId: Int, fadeInId: Int, duration: Long = 100) {
    val fadeIn = findViewById<android.view.View>(fadeInId)
    val fadeOut = findViewById<android.view.View>(fadeOutId)
    val fadeInAnimation = android.view.animation.AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
    fadeInAnimation.duration = duration
    val fadeOutAnimation = android.view.animation.AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
    fadeOutAnimation.duration = duration
    fadeInAnimation.setAnimationListener(object : android.view.animation.Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            // Each listener is attached to only one animation, so only the matching branch runs
            // here.
            when (animation) {
                fadeOutAnimation -> {
                    fadeOut.hide()
                }
                fadeInAnimation -> {
                    fadeIn.show()
                }
            }

        }

        override fun onAnimationEnd(animation: Animation?) {

        }

        override fun onAnimationRepeat(animation: Animation?) {

        }


    })
    fadeOutAnimation.setAnimationListener(object : android.view.animation.Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            when (animation) {
                fadeOutAnimation -> {
                    fadeOut.hide()
                }
                fadeInAnimation -> {
                    fadeIn.show()
                }
            }

        }

        override fun onAnimationEnd(animation: Animation?) {}

        override fun onAnimationRepeat(animation: Animation?) {}
    })
    // The two animations are started one after the other, so both views fade over the same period.
    fadeIn.startAnimation(fadeInAnimation)
    fadeOut.startAnimation(fadeOutAnimation)
}
