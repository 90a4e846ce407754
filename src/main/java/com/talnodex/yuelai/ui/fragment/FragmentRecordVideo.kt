/*
 * Reuses the history list with type 3 on tab 2 and replaces only openRecord. Instead of the record
 * object it sends name, web_id and the saved chapter_index as playIndex, with request code 2003 so
 * the list reloads on return.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.video.ui.VideoDetailsActivity

/**
 * 阅读历史中的影视页：列出本地观看记录（类型 3），点击后像影视书架一样打开影视详情页并播放记录的剧集；
 * 收到 "com.mine.history" 且 type 为本页下标 2 时清空影视记录。
 */
class FragmentRecordVideo : FragmentRecordBook(3, 2) {

    override fun openRecord(book: BookBean) {
        // 与影视书架相同：传入名称、站源和记录的剧集下标
        val intent = Intent(mActivity, VideoDetailsActivity::class.java)
        intent.putExtra("name", book.name)
        intent.putExtra("web_id", book.web_id)
        intent.putExtra("playIndex", book.chapter_index)
        startActivityForResult(intent, 2003)
    }
}
