package com.talnodex.yuelai.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.talnodex.yuelai.ui.activity.H5WebView

/**
 * Opens a link that an H5 page hands back through its JS callback in a new H5 page, whose
 * result (request 100) comes back to the page that opened it.
 */
class H5ClickUtils {
    companion object {
        fun fragmentH5Click(activity: Activity, title: String, url: String) {
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("url", url)
            val intent = Intent(activity, H5WebView::class.java)
            intent.putExtra("data", bundle)
            activity.startActivityForResult(intent, 100)
        }
    }
}
