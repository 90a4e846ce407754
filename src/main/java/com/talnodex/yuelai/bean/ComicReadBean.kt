package com.talnodex.yuelai.bean

/**
 * All four values are constructor properties with no defaults, and each can change afterwards.
 */
class ComicReadBean(var chapterId: Int, var chapterName: String, var pageIndex: Int, var chapterNum: Int) {

    override fun toString(): String {
        return "ComicReadBean(chapterId=$chapterId, chapterName='$chapterName', pageIndex=$pageIndex, chapterNum=$chapterNum)"
    }
}
