/*
 * Drives chapter jumping from the reader's seek bar: dragging sets the saved chapter index and
 * previews that chapter's name and position, touching shows the preview panel, and releasing loads
 * the chosen chapter through the activity, then hides the panel and the read settings one second
 * later.
 */
package com.talnodex.yuelai.read.ui

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.utils.Logger

class ChapterSeekBarListener(private val activity: BookReadActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        try {
            // Progress is used directly as a position in mChapterList; GetBookDirRunnable sets the
            // bar's max to size - 1 so that every progress value maps to a chapter.
            activity.readData.chapter_index = progress
            activity.findViewById<TextView>(R.id.change_name).text =
                activity.mChapterList[progress].name
            activity.findViewById<TextView>(R.id.chapter_index).text =
                "${progress} / ${activity.mChapterList.size}"
        } catch (e: Exception) {
            Logger.i("onProgressChanged", "")
        }

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        activity.findViewById<LinearLayout>(R.id.chapter_change_layout).visibility = View.VISIBLE
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        Handler().postDelayed(
            {
                activity.findViewById<LinearLayout>(R.id.chapter_change_layout).visibility =
                    View.GONE
                activity.hideReadSetting()
            },
            1000
        )

        // Uses chapter_index as last set by onProgressChanged, so the position where the drag
        // ended picks the chapter.
        val chapter_url = activity.mChapterList[activity.readData.chapter_index].chapter_url
        activity.getReadText(chapter_url, activity.readData.chapter_index, true)

    }

}
