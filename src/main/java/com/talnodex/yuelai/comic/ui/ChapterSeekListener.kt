/*
 * Drives chapter jumping from the comic slider. Dragging shows the chapter change panel, each
 * progress change sets the current chapter index and read_xid and updates the name and position
 * labels, and releasing schedules the panel's hiding and starts loading the chosen chapter.
 */
package com.talnodex.yuelai.comic.ui

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.utils.Logger

class ChapterSeekListener(val activity: ComicReadActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            Logger.i("comic_seekBar", progress.toString() + "")
            activity.now_chapterId = progress
            activity.mComicData.read_xid = progress
            // progress is used directly as an mChapterData index; an out-of-range value throws and
            // is only logged.
            activity.findViewById<TextView>(R.id.change_name).text = activity.mChapterData!![progress].name
            // The position is shown one-based, so progress 4 of 10 chapters reads 5/10.
            activity.findViewById<TextView>(R.id.chapter_index).text = (progress + 1).toString() + "/" + activity.mChapterData!!.size
        } catch (e: Exception) {
            Logger.i("onProgressChanged", "数据设置异常$e")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        activity.findViewById<LinearLayout>(R.id.chapter_change_layout).visibility = View.VISIBLE
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // The no-argument Handler posts to the looper of the calling thread; the panel hides one
        // second later while the load starts at once.
        val handler = Handler()
        handler.postDelayed(HideChapterChangeRunnable(this), 1000.toLong())
        activity.showLoadDialog()
        activity.setChapterCacheData(3)
    }
}
