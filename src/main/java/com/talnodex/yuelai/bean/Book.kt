/*
 * Holds one book or comic record parsed by Gson. Most keys have SerializedName alternates, so the
 * same class reads book_*, plain and comic_* payloads, while serialization writes only the primary
 * name. Fields left unmatched keep their defaults of 0, empty string or null, since the implicit
 * no-arg constructor runs the initializers. The companion object supplies sort keys whose strings
 * equal the JSON names of score, hits, uptime and the yhits, zhits, dhits and shits counters.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Book : Serializable {
    /**
     * Long, unlike the Int id; with no annotation it is read from the key oid.
     */
    var oid: Long = 0

    /**
     * 书ID
     */
    @SerializedName(value = "book_id", alternate = ["id", "comic_id"])
    var id = 0

    /**
     * 分类ID
     */
    var fid = 0

    /**
     * 小分类
     */
    @SerializedName(value = "book_cid", alternate = ["cid", "comic_cid"])
    var cid: String = ""

    /**
     * 书名
     */
    @SerializedName(value = "book_name", alternate = ["name", "comic_name"])
    var name: String = ""

    /**
     * 作者
     */
    @SerializedName(value = "book_author", alternate = ["author", "comic_author"])
    var author: String = ""

    /**
     * 简介
     */
    var text: String = ""

    /**
     * 封面地址
     */
    @SerializedName(value = "book_pic", alternate = ["pic", "comic_pic"])
    var pic: String = ""

    /**
     * 背景图地址
     */
    @SerializedName(value = "picx")
    var picBanner: String = ""

    /**
     * 标签
     */
    var tags: List<String>? = null

    /**
     * 推荐标识
     */
    @SerializedName(value = "reco")
    var recommend = 0

    /**
     * 书状态
     */
    @SerializedName(value = "book_state", alternate = ["state", "comic_state"])
    var state: String = ""

    /**
     * 评分
     */
    var score: String = ""

    /**
     * 字数
     */
    @SerializedName(value = "text_num")
    var textNum: String = ""

    /**
     * 章节数
     */
    @SerializedName(value = "chapter_num")
    var chapterNumber = 0
    /**
     * Has no annotation, so it is read from key chapterCatchNumber and otherwise stays 0.
     */
    var chapterCatchNumber = 0

    /**
     * 总人气
     */
    var hits: String = ""

    /**
     * 年人气
     */
    @SerializedName(value = "yhits")
    var hitsY: String = ""

    /**
     * 周人气
     */
    @SerializedName(value = "zhits")
    var hitsZ: String = ""

    /**
     * 日人气
     */
    @SerializedName(value = "rhits")
    var hitsR: String = ""

    /**
     * Read from dhits, the same string as SORT_HITS_D.
     */
    @SerializedName(value = "dhits")
    var hitsD: String = ""

    /**
     * Read from shits, the same string as SORT_SHITS.
     */
    @SerializedName(value = "shits")
    var hitsS: String = ""

    /**
     * 添加时间
     */
    @SerializedName(value = "addtime")
    var addTime: String = ""

    /**
     * 更新时间
     */
    @SerializedName(value = "uptime")
    var updateTime: String = ""

    /**
     * 最新章节
     */
    @SerializedName(value = "zname", alternate = ["chapter_name"])
    var zName: String = ""

    /**
     * 入库时最新章节名
     */
    @SerializedName(value = "record_name")
    var recordName: String = ""

    /**
     * 最新章节地址
     */
    @SerializedName(value = "payurl", alternate = ["comic_payurl"])
    var payurl: String = ""

    /**
     * 最新章节ID
     */
    @SerializedName(value = "chapter_id")
    var chapterId = 0
    /**
     * chapter_page and chapter_url carry no annotation, so their JSON keys are the field names
     * themselves.
     */
    var chapter_page = 0
    var chapter_url: String = ""

    /**
     * 漫画页数
     */
    var page = 0

    /**
     * 漫画头部Y坐标
     */
    var comic_top_y = 0

    /**
     * Unannotated, read from key zid; default 0.
     */
    var zid = 0

    /**
     * 付费标识
     */
    @SerializedName(value = "pay", alternate = ["comic_pay"])
    var pay = 0

    /**
     * 章节数组
     */
    var listChapter: List<Chapter>? = null

    /**
     * 是否已经收藏
     */
    @SerializedName(value = "fav", alternate = ["comic_fav"])
    var fav = 0
    /**
     * Appends 人气 to the raw hits string, so hits "1200" gives "1200人气"; empty hits gives just
     * "人气".
     */
    fun addHits(): String {
        return """${hits}人气"""
    }

    /**
     * Debug string of most fields; listChapter is rendered through the list's own toString of each
     * element.
     */
    override fun toString(): String {
        return "Book(oid=$oid, id=$id, fid=$fid, cid=$cid, name='$name', author='$author', text='$text', pic='$pic', picBanner='$picBanner', tags=$tags, recommend=$recommend, state='$state', score='$score', textNum='$textNum', chapterNumber=$chapterNumber, chapterCatchNumber=$chapterCatchNumber, hits='$hits', hitsY='$hitsY', hitsZ='$hitsZ', hitsR='$hitsR', hitsD='$hitsD', hitsS='$hitsS', addTime='$addTime', updateTime='$updateTime', zName='$zName', chapterId=$chapterId, chapter_page=$chapter_page, page=$page, zid=$zid, payurl='$payurl', pay=$pay, fav=$fav, listChapter=$listChapter)"
    }

    /**
     * Each value matches a SerializedName key above, e.g. SORT_TIME "uptime" is the key of
     * updateTime.
     */
    companion object {
        const val SORT_SCORE = "score" // 评分

        const val SORT_HITS = "hits" // 热门

        const val SORT_TIME = "uptime" // 更新时间

        const val SORT_HITS_Y = "yhits" // 年人气

        const val SORT_HITS_W = "zhits" // 周人气

        const val SORT_HITS_D = "dhits"

        const val SORT_SHITS = "shits"
    }
}
