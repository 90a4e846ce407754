/*
 * Holds a book record parsed by Gson, covering display data, source site, read progress and
 * parsing rules. Several fields accept alternate keys, such as book_img also reading pic, book_pic
 * or comic_pic, and chapter_index also reading read_xid. Unmatched keys leave the initial values,
 * since the implicit no-arg constructor runs them; read_type thus starts true and all others zero
 * or empty.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable, so instances can be written with Java object serialization; all fields are mutable
 * vars.
 */
class BookBean : Serializable {
    /**
     * id
     */
    var id: Long = 0

    /**
     * 书名
     */
    @SerializedName(value = "name", alternate = ["book_name", "comic_name"])
    var name: String = ""

    /**
     * 作者
     */
    var author: String = ""

    /**
     * 主角
     */
    var protagonist: String = ""

    /**
     * 分类
     */
    var classify: String = ""

    /**
     * 简介
     */
    var describe: String = ""

    /**
     * 书状态
     */
    var book_state: String = ""

    /**
     * 封面
     */
    @SerializedName(value = "book_img", alternate = ["pic", "book_pic", "comic_pic"])
    var book_img: String = ""

    /**
     * 书类型
     */
    var book_type: String = ""

    /**
     * 读书类型
     */
    var book_read_type = 0

    /**
     * 缓存数量
     */
    var cache_num = 0

    /**
     * 网址 详情
     */
    @SerializedName(value = "web_url", alternate = ["book_url"])
    var web_url: String = ""

    /**
     * 网址 目录
     */
    var web_add_url: String = ""

    /**
     * 网站ID
     */
    var web_id: Int = 0

    /**
     * 网站名
     */
    var book_source: String = ""

    /**
     * 最新章节
     */
    @SerializedName(value = "new_chapter", alternate = ["chapter_name"])
    var new_chapter: String = ""

    /**
     * 最新章节
     */
    var web_new_chapter: String = ""

    /**
     * 最新更新时间
     */
    var newest_time: String = ""

    /**
     * 阅读章节地址  记录地址
     */
    var chapter_url: String = ""

    /**
     * 阅读章节列表地址
     */
    var chapter_list_url: String = ""

    /**
     * 阅读章节顺序
     */
    @SerializedName(value = "chapter_index", alternate = ["read_xid"])
    var chapter_index: Int = 0

    /**
     * 阅读章节页面顺序
     */
    @SerializedName(value = "chapter_page_index", alternate = ["read_page"])
    var chapter_page_index: Int = 0

    /**
     * Unannotated and separate from chapter_page_index, which alone accepts read_page.
     */
    var page_index: Int = 0

    /**
     * 正文解析规则
     */
    var content_rule: String = ""

    /**
     * 根据时间段解析
     */
    var content_period_rule: String = ""

    /**
     * The only field defaulting to true; it keeps that when the key read_type is absent.
     */
    var read_type: Boolean = true

    /**
     * Strings are quoted and numbers and booleans are not; fields such as protagonist and
     * cache_num are not printed.
     */
    override fun toString(): String {
        return "BookBean(id=$id, name='$name', author='$author', classify='$classify', describe='$describe', book_state='$book_state', book_img='$book_img', book_type='$book_type', book_read_type=$book_read_type, web_url='$web_url', web_add_url='$web_add_url', web_id=$web_id, book_source='$book_source', new_chapter='$new_chapter', newest_time='$newest_time', chapter_url='$chapter_url', chapter_list_url='$chapter_list_url', chapter_index=$chapter_index, chapter_page_index=$chapter_page_index, content_rule='$content_rule', content_period_rule='$content_period_rule', read_type=$read_type, page_index=$page_index)"
    }
}
