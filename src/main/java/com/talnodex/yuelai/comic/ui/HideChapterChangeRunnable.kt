/*
 * Posted one second after the chapter slider is released; it hides the chapter change panel and
 * then calls the activity's hideSetting.
 */
package com.talnodex.yuelai.comic.ui

import android.view.View
import android.widget.LinearLayout
import com.talnodex.yuelai.R

class HideChapterChangeRunnable(private val owner: ChapterSeekListener) : Runnable {
    override fun run() {
        val changeLayout = owner.activity.findViewById<LinearLayout>(R.id.chapter_change_layout)
        changeLayout.visibility = View.GONE
        owner.activity.hideSetting()
    }

}
