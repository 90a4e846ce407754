package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.services.ComicDownloadService

/**
 * 下载管理中的漫画页：列出已缓存的漫画（cache_book 类型 2）及已下完/总章节数，开始或暂停 ComicDownloadService 下载；
 * 收到 "com.mine.download" 且 type 为本页下标 1 时切换编辑状态，编辑时点击条目确认后删除该漫画缓存。
 */
class FragmentDownloadComic : FragmentDownloadBook(2, 1, ComicDownloadService::class.java) {

    override fun putStartExtras(intent: Intent, bean: BookBean) {
        // 漫画下载服务只按书名查找
        intent.putExtra("name", bean.name)
    }
}
