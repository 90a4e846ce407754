/*
 * Posted to the UI thread by BookDirRunnable; when chapters exist it opens the chapter at progress
 * from the stored read_page.
 */
package com.talnodex.yuelai.comic.ui

class ShowReadContentRunnable(private val owner: BookDirRunnable, private val progress: Int) : Runnable {
    override fun run() {
        if (owner.activity.mChapterData!!.size > 0) {
            owner.activity.getReadContent(progress, owner.activity.mComicData.read_page)
        }
    }
}
