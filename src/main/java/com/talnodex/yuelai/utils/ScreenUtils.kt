package com.talnodex.yuelai.utils

import android.content.Context

/**
 * Screen width and status bar height, read once by init from the application context, and the
 * current height of a given context's screen.
 */
object ScreenUtils {
    // Kotlin callers read both dmWidth and getDmWidth(), so the property getter takes another JVM name.
    @get:JvmName("dmWidthValue")
    var dmWidth = 0
        private set

    @get:JvmName("stateHeightValue")
    var stateHeight = 0
        private set

    fun init(context: Context) {
        dmWidth = context.resources.displayMetrics.widthPixels
        // The status bar height is the framework's dimen, 0 when it is not found.
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        stateHeight = if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }

    fun getDmWidth(): Int = dmWidth

    fun getStateHeight(): Int = stateHeight

    /**
     * Height in pixels of the display the context shows on.
     */
    fun getHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
