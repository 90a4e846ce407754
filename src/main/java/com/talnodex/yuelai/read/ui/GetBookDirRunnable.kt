/*
 * Fetches a book's chapter list page with the site rule's headers, picks chapters out of it with
 * the rule's selectors and appends them to the activity's mChapterList. When openBook is true it
 * then opens the saved chapter, or else the first one, on the UI thread and registers the book in
 * the cache; otherwise it looks up the already cached book by name and adds cache chapters to it.
 * Any failure closes the dialog and shows an error toast, and an opening request also shows the
 * no-data panel.
 */
package com.talnodex.yuelai.read.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.read.view.BookPageWidget
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils

internal class GetBookDirRunnable(
    private val activity: BookReadActivity,
    private val openBook: Boolean
) : Runnable {
    override fun run() {
        try {
            Logger.i("bookReadActivity", "获取规则：${activity.mWebRule}")
            val target_url = activity.readData.chapter_list_url
            var doc = WebDataUtils.setHttpHeader(target_url, activity.mWebRule.header!!)
            var elements = doc.select(activity.mWebRule.chapter_list_rule)
            val chapterList = ArrayList<Chapter>()
            // Reading starts after the chapters already held plus chapter_list_xid, so a repeat
            // run only appends new ones; e.g. with 120 chapters held, chapter_list_xid 3 and 130
            // matched elements, elements 123 to 129 are read.
            for (i in (activity.mChapterList.size + activity.mWebRule.chapter_list_xid) until elements.size) {
                val chapter = Chapter()
                val name = elements[i].select(activity.mWebRule.chapter_url_rule).text()
                chapter.name = name
                var content_url = elements[i].select(activity.mWebRule.chapter_url_rule).attr("href")
                chapter.chapter_url = content_url
                // A non-empty content_url_rule makes the href relative to the chapter list URL, so
                // the two are joined.
                if (activity.mWebRule.content_url_rule != "") {
                    chapter.chapter_url = "${activity.readData.chapter_list_url}$content_url"
                }
                // Any URL that does not already contain the rule's site url gets it as a prefix.
                if (!chapter.chapter_url.contains(activity.mWebRule.url)) {
                    chapter.chapter_url = "${activity.mWebRule.url}${chapter.chapter_url}"
                }
                // The id is the element's position in elements, which differs from the position in
                // mChapterList by chapter_list_xid.
                chapter.id = i.toLong()
                chapterList.add(chapter)
                activity.mChapterList.add(chapter)
                // The chapter at the saved chapter_index (its place in mChapterList) gives
                // chapter_url, so the book opens at the chapter it was saved at.
                if (activity.mChapterList.size - 1 == activity.readData.chapter_index) {
                    activity.readData.chapter_url = chapter.chapter_url
                }
            }
            if (openBook) {
                Logger.i("bookRead", activity.mChapterList.toString())
                activity.runOnUiThread {
                    if (activity.mChapterList.size > 0) {
                        // An empty chapter_url means no appended chapter sat at the saved index,
                        // so reading falls back to the first chapter's URL.
                        if (activity.readData.chapter_url == "") activity.readData.chapter_url =
                            activity.mChapterList[0].chapter_url
                        activity.getReadText(
                            activity.readData.chapter_url,
                            activity.readData.chapter_index,
                            true
                        )
                    }

                }
            }
            val chapter_plan = activity.findViewById(R.id.sb_chapter_plan) as SeekBar
            // A max of size - 1 keeps progress values 0 to max inside mChapterList.
            chapter_plan.max = activity.mChapterList.size - 1

            if (activity.mChapterList.size > 0) {
                // Only a non-empty list marks the book as type 1 and clears error_site before the
                // cache step.
                activity.readData.book_read_type = 1
                activity.readBook.error_site = 0
                if (openBook) {
                    // addCacheBook returns an id, and only a positive one is used to attach cache
                    // chapters.
                    var id: Int = SqlDataUtils.addCacheBook(activity.readData)
                    if (id > 0) {
                        activity.addCacheChapter(id)
                    }
                } else {
                    // Without openBook the book is looked up by name with type 1 rather than added
                    // again.
                    var bean: BookBean = SqlDataUtils.selectCacheByName(activity.readData.name, 1)
                    if (bean.id > 0) {
                        activity.addCacheChapter(bean.id.toInt())
                    }
                }

            }
        } catch (e: Exception) {
            // run executes off the UI thread, so error handling moves to runOnUiThread and then
            // posts to the read widget.
            activity.runOnUiThread {
                activity.closeDialog()
                Logger.i(activity.TAG, "报错信息：$e")
                activity.findViewById<BookPageWidget>(R.id.read_widget).post {
                    ToastUtils.showMessage(activity.mActivity, "请求内容出错！~")
                    if (openBook) {
                        activity.findViewById<ConstraintLayout>(R.id.read_no_data).visibility =
                            View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.book_layout_top).visibility =
                            View.VISIBLE
                        activity.findViewById<TextView>(R.id.read_change).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.read_url).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.tv_bookmark).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.tv_listen_book).visibility = View.GONE
                    }
                    activity.closeDialog()
                }
            }

        }
    }
}
