package com.talnodex.yuelai.ui.fragment

import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.utils.Logger

/**
 * 阅读历史中的听书页：与听书书架一样读取类型 3 的记录，点击与听书书架一样只记日志（尚无播放页）；
 * 收到 "com.mine.history" 且 type 为本页下标 3 时清空所列的类型 3 记录。
 */
class FragmentRecordVoice : FragmentRecordBook(3, 3) {

    override fun openRecord(book: BookBean) {
        Logger.i("recordVoice", "记录ID: ${book.id}")
    }
}
