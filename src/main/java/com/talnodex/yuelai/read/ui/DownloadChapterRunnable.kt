/*
 * Runnable that, when run, stores one chapter cache record through SqlDataUtils.addCacheList.
 */
package com.talnodex.yuelai.read.ui

import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.utils.SqlDataUtils

internal class DownloadChapterRunnable(private val cacheData: ChapterCacheBean) : Runnable {
    override fun run() {
        SqlDataUtils.addCacheList(cacheData)
    }
}
