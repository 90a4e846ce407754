package com.talnodex.yuelai.utils

import android.util.Log

/**
 * Writes the app's log lines to logcat. Nothing is written unless isDebug is set, which
 * StartActivity does from the app's debuggable flag.
 */
object Logger {
    var isDebug = false

    @JvmStatic
    fun i(tag: String, msg: String?) {
        if (isDebug) Log.i(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        if (isDebug) Log.e(tag, msg.toString())
    }
}
