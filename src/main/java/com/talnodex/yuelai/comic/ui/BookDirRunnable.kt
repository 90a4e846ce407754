/*
 * Loads the comic's chapter directory and keeps it in step with the shelf and cache tables. It
 * first refreshes mBookData through the site rule and drops a cached copy tied to another web_id,
 * then fetches the chapter page and appends each new chapter element to mChapterData. With
 * saveBook set, it hands reading to ShowReadContentRunnable on the UI thread and stores the book
 * as a new cache entry; otherwise it attaches chapters to an existing cache entry. Any exception
 * goes to BookDirErrorRunnable on the UI thread, which reads activity and saveBook back from this
 * object.
 */
package com.talnodex.yuelai.comic.ui

import android.util.Log
import android.widget.SeekBar
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils
import org.jsoup.select.Elements

class BookDirRunnable(val activity: ComicReadActivity, val saveBook: Boolean) : Runnable{
    override fun run() {
        try {
            WebDataUtils.getWebDataByRule(activity.mWebRule!!, activity.mBookData.name, activity.mBookData)
            val cachedBook = SqlDataUtils.selectCacheByName(activity.mBookData.name, 2)
            // A web_id of 0 counts as no cached row; a cached row with the same name but another
            // nonzero web_id is deleted before the current source's data is stored.
            if (cachedBook.web_id != 0 && cachedBook.web_id != activity.mBookData.web_id) {
                SqlDataUtils.deleteCacheBook(cachedBook.id.toInt())
            }
            // Called between the refresh of mBookData and the first read of mComicData below.
            activity.initParameter()
            //更新书架
            SqlDataUtils.updateShelfById(activity.mBookData)
            val doc = WebDataUtils.setHttpHeader(activity.mComicData.chapter_url, activity.mWebRule!!.header!!, activity.mWebRule!!.chapter_list_rule)
            Log.d("ComicReadActivity", "name: " + activity.mComicData.name + "章节地址：" + activity.mComicData.chapter_url)
            val chapterElements: Elements = doc.select(activity.mWebRule!!.chapter_list_rule)
            val urlList: MutableList<Chapter?> = ArrayList<Chapter?>()
            val readXId = activity.mComicData.read_xid
            // Scanning starts past the chapters already held plus the rule's chapter_list_xid
            // offset, so a repeat run only appends new elements; for example, 5 held chapters and
            // an offset of 2 start at element 7.
            var i = activity.mChapterData!!.size + activity.mWebRule!!.chapter_list_xid
            while (i < chapterElements.size) {
                val chapter = Chapter()
                chapter.name = chapterElements[i].select(activity.mWebRule!!.chapter_url_rule).text()
                var url: String = WebDataUtils.getComicImg(chapterElements[i], activity.mWebRule!!.chapter_url_rule)
                // A link that lacks the site's base url gets it prefixed; a link that already
                // contains it is kept as is.
                if (!url.contains(activity.mWebRule!!.url)) {
                    url = activity.mWebRule!!.url + url
                    chapter.chapter_url = url
                } else {
                    chapter.chapter_url = url
                }
                // id is the raw element index i, offset included, so it differs from the chapter's
                // position in mChapterData whenever chapter_list_xid is above 0.
                chapter.id = i.toLong()
                urlList.add(chapter)
                activity.mChapterData!!.add(chapter)
                // && binds tighter than ||, so element 0 always sets chapter_read_url, and element
                // readXId sets it only when no read url was stored yet.
                if (i == 0 || i == readXId && "" == activity.mComicData.chapter_read_url) {
                    activity.mComicData.chapter_read_url = url
                }
                i++
            }
            if (saveBook) {
                Logger.i("ComicReadActivity-mChapterDatasize", activity.mChapterData!!.size.toString() + "")
                // readXId is passed as the chapter to open once the directory is loaded.
                activity.runOnUiThread(ShowReadContentRunnable(this@BookDirRunnable, readXId))
            }
            if (activity.mChapterData!!.size > 0) {
                val progress = activity.mChapterData!!.size - 1
                activity.findViewById<SeekBar>(R.id.comic_seekBar).max = progress
                // The slider clamps the saved read index to the last chapter: with 10 chapters max
                // is 9, and a readXId of 12 shows 9.
                activity.findViewById<SeekBar>(R.id.comic_seekBar).progress = if (readXId > progress) progress else readXId
                val comicData = BookBean()
                comicData.book_read_type = 2
                comicData.web_url = activity.mWebRule!!.name
                comicData.web_id = activity.mComicData.web_id
                comicData.name = activity.mComicData.name
                comicData.book_img = activity.mComicData.comicPic
                if (saveBook) { //添加到缓存列表
                    // The return value becomes the comic's cache id; 0 or less skips the chapter
                    // cache.
                    val num: Int = SqlDataUtils.addCacheBook(comicData)
                    if (num > 0) {
                        activity.mComicData.id = num.toLong()
                        activity.addCacheChapter(num)
                    }
                } else {
                    // Without saving, chapters are cached only if a read-type 2 cache row with
                    // this name already exists.
                    val cacheBook = SqlDataUtils.selectCacheByName(activity.mComicData.name, 2)
                    if (cacheBook.id > 0) {
                        activity.addCacheChapter(cacheBook.id.toInt())
                    }
                }
            }
        } catch (e: Exception) {
            activity.runOnUiThread(BookDirErrorRunnable(this@BookDirRunnable, e))
        }
    }

}
