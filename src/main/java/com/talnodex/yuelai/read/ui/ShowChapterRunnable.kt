/*
 * Puts a loaded chapter's text on screen: stores it in mChapterList, hands the list to the page
 * widget either as a newly opened book or as one added chapter, shows the reader and hides the
 * loading views. It also writes the text into the chapter cache on a separate thread.
 */
package com.talnodex.yuelai.read.ui

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.view.DanceProgressView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils

internal class ShowChapterRunnable(
    private val activity: BookReadActivity,
    private val index: Int,
    private val text: String,
    private val openBook: Boolean
) : Runnable {
    override fun run() {
        // When CatchUtils.getReadModel() is false, read_type is set and the page mode refreshed
        // before drawing.
        if (!CatchUtils.getReadModel()) {
            activity.readData.read_type = true
            activity.changeReadPage()
        }
        // chapter_index follows the shown chapter, so the seek bar and the cache step use the same
        // position.
        activity.readData.chapter_index = index
        Logger.i("readActivity", text)
        activity.mChapterList[index].text = text
        if (openBook) {
            activity.drawView.openBook(activity.mChapterList, index, true)
        } else {
            activity.drawView.addChapter(index)
        }
        activity.findViewById<ConstraintLayout>(R.id.read_no_data).visibility = View.GONE

        if (activity.bookWidget.visibility == View.GONE) {
            activity.bookWidget.visibility = View.VISIBLE
        }
        // The cache row is found by its position in the book's cached chapter list, so index must
        // follow that list's order; any failure, such as an index past its end, is only logged.
        Thread(Runnable {
            try {
                var book = SqlDataUtils.selectCacheByName(activity.readData.name)
                var chapter_list = SqlDataUtils.selectChapterCacheList(book.id.toInt())
                SqlDataUtils.updateChapterCache(
                    chapter_list[index].id.toInt(),
                    text
                )
            } catch (e: Exception) {
                Logger.i(activity.TAG, "缓存本章节内容异常")
            }
        }).start()
        // The loading animation is hidden and cancelled only when it is still visible.
        if (activity.findViewById<DanceProgressView>(R.id.layout_book_load).visibility == View.VISIBLE) {
            activity.findViewById<DanceProgressView>(R.id.layout_book_load).visibility = View.GONE
            activity.findViewById<DanceProgressView>(R.id.layout_book_load).cancel()
        }
        activity.showTopRead()
        activity.closeDialog()
    }
}
