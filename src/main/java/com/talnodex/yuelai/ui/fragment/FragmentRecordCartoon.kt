/*
 * Reuses the history list with type 2 on tab 1 and opens entries in the comic reader. It adds a
 * second refresh path: addHandler supplies the key the base fragment uses for this page's handler.
 * dealMessage lets the base handle each message first, then reloads only when what is 3001.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Message
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity

/**
 * 阅读历史中的漫画页：列出本地阅读记录（类型 2），点击后像漫画书架一样打开漫画阅读页；
 * 收到 "com.mine.history" 且 type 为本页下标 1 时清空漫画记录；
 * 以 "record_cartoon" 注册处理器，阅读历史/下载管理页收到结果码 3005 时转发的消息 3001 刷新列表。
 */
class FragmentRecordCartoon : FragmentRecordBook(2, 1) {

    override fun addHandler(): String {
        return "record_cartoon"
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        if (msg.what == 3001) {
            initData()
        }
    }

    override fun openRecord(book: BookBean) {
        // 与漫画书架相同：以 "comic" 传入记录进入漫画阅读页
        val intent = Intent(mActivity, ComicReadActivity::class.java)
        intent.putExtra("comic", book)
        startActivityForResult(intent, 2003)
    }
}
