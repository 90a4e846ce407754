package com.talnodex.yuelai.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state checks.
 */
class NetWorkUtils {
    companion object {
        /**
         * True when the device has an active network that is connected.
         */
        fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
            val info = manager.activeNetworkInfo
            return info != null && info.isConnected
        }
    }
}
