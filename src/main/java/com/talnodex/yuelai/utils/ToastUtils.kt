package com.talnodex.yuelai.utils

import android.content.Context
import android.widget.Toast

/**
 * Shows short toast messages. Callers run it on the main thread.
 */
class ToastUtils {
    companion object {
        fun showMessage(context: Context, msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
