/*
 * Holds one reading-history record for a book, and Gson fills and writes it from JSON. Its fields
 * map to the server's JSON keys, and it implements Serializable so it can be passed around as one
 * object.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * 阅读实体类
 */
class ReadBookBean : Serializable {
    /**
     * Without an annotation, Gson maps oid to a JSON key named "oid".
     */
    var oid = 0L
    /**
     * On reading, Gson accepts either "book_id" or "id"; on writing, it always uses "book_id". The
     * other dual-key fields work the same way.
     */
    @SerializedName(value = "book_id", alternate = ["id"])
    var id = 0
    @SerializedName("chapter_id")
    var chapterId = 0  //章节id
    @SerializedName("chapter_page")
    var chapter_page = 0 //章节页码
    @SerializedName("addtime")
    var addTime = "" //阅读时间
    @SerializedName(value = "book_name", alternate = ["name"])
    var name = ""
    @SerializedName(value = "book_pic", alternate = ["pic"])
    var pic = ""
    @SerializedName(value = "book_cid", alternate = ["cid"])
    var cid = 0
    @SerializedName(value = "book_author", alternate = ["author"])
    var author = ""
    @SerializedName(value = "book_state", alternate = ["state"])
    var state = ""
    @SerializedName("chapter_num")
    var chapterNumber = 0
    /**
     * Without an annotation, this field maps to the JSON key "chapter_name".
     */
    var chapter_name = ""
    var book_pay = 0 //书籍付费类型  0 为免费

    override fun toString(): String {
        return "ReadBookBean(oid=$oid, id=$id, chapterId=$chapterId, chapter_page=$chapter_page, addTime='$addTime', name='$name', pic='$pic', cid=$cid, author='$author', state='$state', chapterNumber=$chapterNumber, zName='$chapter_name', book_pay=$book_pay)"
    }

}
