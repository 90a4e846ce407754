package com.talnodex.yuelai.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Screen width of a context's display, and hiding the soft keyboard of an activity.
 */
class ScreenSizeUtils private constructor(context: Context) {
    val screenWidth: Int = context.resources.displayMetrics.widthPixels

    companion object {
        fun getInstance(context: Context): ScreenSizeUtils {
            return ScreenSizeUtils(context)
        }

        /**
         * Hides the soft keyboard from the activity's focused view, if any.
         */
        fun hideInput(activity: Activity) {
            val view = activity.currentFocus ?: return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
