/*
 * Holds one comic's details for Gson, covering name, cover, source, reading progress, neighbouring
 * ids, payment state and page images. It is Serializable and holds no logic apart from toString.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 漫画详情对象
 */
class ComicBean : Serializable {

    var id: Long = 0//第一章漫画id
    var web_id: Int = 0//漫画数据源
    /**
     * Gson fills name from the JSON key comic_name and comicPic from comic_pic, not from their
     * Kotlin names.
     */
    @SerializedName(value = "comic_name")
    var name: String = ""//漫画名称
    @SerializedName(value = "comic_pic")
    var comicPic: String = ""//漫画封面
    var chapter_url: String = ""//网页地址
    var chapter_name: String = ""//章节名
    var read_name: String = ""//阅读章节名

    var read_xid: Int = 0//阅读到第几章
    var read_page: Int = 0//阅读到第几页
    var chapter_read_url: String = ""//阅读哪一章的地址
    var text: String = ""//漫画简介/描述

    var pic_num: Int = 0//漫画总共几页
    var mid: Int = 0//上一章漫画id
    var zid: Int = 0//下一章漫画id
    var szid: Int = 0
    var xzid: Int = 0

    var fav: Int = 0
    var pay: Int = 0//0是免费，1是VIP
    var payurl: String = ""//购买地址
    /**
     * This is the only nullable field, so it stays null unless the JSON supplies a list. Check it
     * before reading.
     */
    var image: MutableList<String>? = null//网页图片列表(非VIP无)

    /**
     * Prints image through the list's own toString, or as null when there is no list.
     */
    override fun toString(): String {
        return "ComicBean(id=$id, web_id=$web_id, name='$name', comicPic='$comicPic', chapter_url='$chapter_url', chapter_name='$chapter_name', read_name='$read_name', read_xid=$read_xid, read_page=$read_page, chapter_read_url='$chapter_read_url', text='$text', pic_num=$pic_num, mid=$mid, zid=$zid, szid=$szid, xzid=$xzid, fav=$fav, pay=$pay, payurl='$payurl', image=$image)"
    }


}
