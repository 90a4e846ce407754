package com.talnodex.yuelai.utils

import android.content.Context
import android.content.Intent

/**
 * Shares text through the system share sheet.
 */
class ShareUtil {
    companion object {
        /**
         * Shares the text followed by the link as plain text.
         */
        fun shareText(context: Context, text: String, url: String) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, text + url)
            context.startActivity(Intent.createChooser(intent, "分享"))
        }
    }
}
