package com.talnodex.yuelai.utils

import android.app.Activity
import android.provider.Settings

/**
 * Screen brightness on the 0-255 scale of the system setting: read the system value, set the
 * brightness of an activity's window, and switch the system's automatic brightness on or off.
 */
class BrightnessTools {
    companion object {
        /**
         * The system brightness, 0 to 255; 255 when it cannot be read.
         */
        fun getScreenBrightness(activity: Activity): Int {
            return try {
                Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            } catch (e: Settings.SettingNotFoundException) {
                255
            }
        }

        /**
         * Sets this activity's window to the brightness, 0 to 255. The system setting is not
         * changed.
         */
        fun setBrightness(activity: Activity, brightness: Int) {
            val lp = activity.window.attributes
            lp.screenBrightness = brightness / 255f
            activity.window.attributes = lp
        }

        /**
         * Turns the system's automatic brightness on. Needs the write settings permission.
         */
        fun startAutoBrightness(activity: Activity) {
            Settings.System.putInt(
                activity.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            )
        }

        /**
         * Turns the system's automatic brightness off, back to manual.
         */
        fun stopAutoBrightness(activity: Activity) {
            Settings.System.putInt(
                activity.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
        }
    }
}
