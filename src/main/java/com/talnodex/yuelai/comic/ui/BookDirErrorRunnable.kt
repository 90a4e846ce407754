/*
 * Runs on the UI thread after BookDirRunnable catches an exception: it closes the loading dialog,
 * logs the error and shows a toast asking the reader to refresh.
 */
package com.talnodex.yuelai.comic.ui

import android.view.View
import android.widget.RelativeLayout
import com.talnodex.yuelai.R
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.ToastUtils

class BookDirErrorRunnable(private val owner: BookDirRunnable, private val e: Exception) : Runnable {
    override fun run() {
        owner.activity.closeDialog()
        Logger.i("ComicReadActivity", "获取异常" + e)
        ToastUtils.showMessage(owner.activity.mActivity, "获取异常，请刷新重试...")
        // Only a saveBook run reveals the no_message layout; a non-saving run ends with just the
        // dialog closed and the toast.
        if (owner.saveBook) {
            val noMessage = owner.activity.findViewById<RelativeLayout>(R.id.no_message)
            noMessage.visibility = View.VISIBLE
        }
    }

}
