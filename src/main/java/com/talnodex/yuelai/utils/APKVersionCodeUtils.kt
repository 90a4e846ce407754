package com.talnodex.yuelai.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the app's own version from the package manager.
 */
class APKVersionCodeUtils {
    companion object {
        /**
         * The app's versionName, or "" when the package cannot be read.
         */
        fun getVerName(context: Context): String {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        }
    }
}
