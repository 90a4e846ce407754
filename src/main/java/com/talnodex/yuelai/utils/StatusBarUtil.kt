package com.talnodex.yuelai.utils

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/**
 * Status bar looks: a transparent bar drawn over the content with light or dark icons, and the
 * hidden bar of the reading screens.
 */
class StatusBarUtil {
    companion object {
        /**
         * Makes the status bar transparent with the content laid out under it. useDark true gives
         * dark icons and text, false light ones.
         */
        fun setStatusTextColor(useDark: Boolean, activity: Activity) {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            var option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            if (useDark) option = option or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.decorView.systemUiVisibility = option
        }

        /**
         * Dark icons and text on the status bar, keeping the other flags.
         */
        fun StatusBarLightMode(activity: Activity) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        /**
         * Type 0 shows the transparent status bar with light icons over the content; type 1 hides
         * the status bar until the user swipes it in.
         */
        fun setFullScreen(activity: Activity, type: Int) {
            if (type == 1) {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                setStatusTextColor(false, activity)
            }
        }
    }
}
