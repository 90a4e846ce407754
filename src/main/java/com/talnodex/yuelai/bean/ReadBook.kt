package com.talnodex.yuelai.bean

/**
 * Content and chapter stay null until assigned; all indexes start at 0, and readState starts at 1.
 */
class ReadBook {

    // 书籍id
    var bookId : Int = 0

    // 章节id
    var chapterId : Int = 0

    // 章节索引
    var chapterIndex : Int = 0

    // 页索引
    var pageIndex : Int = 0

    // 内容
    var content : MutableList<String?>? = null

    var isMenuShow = false

    // 标题
    var name : String = ""

    // 图标
    var pic : String = ""

    var fav : Int = 0

    // 纠错位置
    var error_site : Int = 0

    var voice_start = false

    // 听书索引
    var voice_index : Int = 0

    var voice_under = false

    var readState = 1 // 0 表示已读完  1表示读第3章  2表示请求完毕并读完第3章

    var chapter: Chapter?=null

}
