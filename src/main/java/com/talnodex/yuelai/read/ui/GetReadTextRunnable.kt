/*
 * Loads one chapter's text for the reader, first from the chapter cache and otherwise by fetching
 * the page with the site rule's headers and extracting paragraphs with the rule's selectors. A
 * chapter split over several pages is followed by passing the next page's URL, the same index and
 * the text gathered so far as topText back to activity.getReadText. The last page passes the full
 * text to activity.showChapter. Fetch or parse failures wait two seconds, then show an error toast
 * and close the dialog on the UI thread.
 */
package com.talnodex.yuelai.read.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnodex.yuelai.R
import com.talnodex.yuelai.read.view.BookPageWidget
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils

import org.jsoup.nodes.Document

internal class GetReadTextRunnable(
    private val activity: BookReadActivity,
    private val chapterUrl: String,
    private val index: Int,
    private val topText: String,
    private val openBook: Boolean
) : Runnable {
    override fun run() {
        try {
            Logger.i("getReadText", "${activity.mWebRule.name}获取内容网址：" + chapterUrl + "  章节下标：" + index)
            var content: String? = ""
            var url: String = chapterUrl
            content = SqlDataUtils.selectChapterCache(activity.readData.name, index)
            activity.findViewById<TextView>(R.id.read_url).text = url
            // The cache is checked only for a chapter's first page, where topText is empty; a
            // non-empty hit returns early without any network request.
            if (content != "" && topText == "") {
                Logger.i("readActivity", "章节" + index + "读取缓存信息")
                activity.showChapter(content, index, openBook)
                return
            }
            try {
                val content_doc: Document =
                    WebDataUtils.setHttpHeader(url, activity.mWebRule.header!!)
                var content_rule = content_doc.select(activity.mWebRule.content_rule)
                var content_rule_child = content_rule.select(activity.mWebRule.content_period_rule)
                var next_chapter = ""
                if (activity.mWebRule.content_next_rule != "") {
                    val next = content_doc.select(activity.mWebRule.content_next_rule).text()
                    // Only a link whose text is exactly the next-page label counts as a
                    // continuation; otherwise next_chapter stays empty and this page is the
                    // chapter's last.
                    if (next == "下一页") {
                        url = content_doc.select(activity.mWebRule.content_next_rule).attr("href")
                        next_chapter = url
                        if (!url.contains(activity.mWebRule.url)) {
                            url = activity.mWebRule.url + "" + url
                            next_chapter = url
                        }
                    }
                }
                var text = topText
                // With the "br" rule the container's whole HTML is taken, with line breaks and
                // non-breaking spaces turned into spaces; otherwise each matched child becomes an
                // indented line ending in CRLF.
                if (activity.mWebRule.content_period_rule == "br") {
                    text += content_rule.html().toString().replace("<br>", " ")
                        .replace("&nbsp;", " ")
                } else {
                    for (ele in content_rule_child) {
                        Logger.i("chapter_list", ele.toString())
                        text += "        " + ele.text() + "\r\n"
                    }
                }
                // When nothing was gathered, such as a first page whose children matched nothing,
                // the container's HTML is used instead.
                if (text == "") {
                    text = content_rule.html().toString().replace("<br>", " ").replace("&nbsp;", " ")
                }

                // Text goes through FontUtils.delHTMLTag before the rule's replace strings are
                // removed.
                text = FontUtils.delHTMLTag(text)

                if (activity.mWebRule.content_replace_rule.size > 0) {
                    for (replace in activity.mWebRule.content_replace_rule) {
                        // Each replace string is deleted wherever it occurs, in list order.
                        text = text.replace(replace, "")
                    }
                }
                if (next_chapter != "") {
                    // Keeping the same index gathers every page into one chapter, and the text so
                    // far becomes the next call's topText.
                    activity.getReadText(next_chapter, index, openBook, text)
                } else {
                    activity.showChapter(text, index, openBook)
                }
            } catch (e: Exception) {
                // The pause runs on this worker thread, before the error reaches the UI.
                Thread.sleep(2000)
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
        } catch (e: Exception) {
            throw e
        }
    }
}
