/*
 * Holds one chapter record that Gson fills from JSON, reading the keys text_num and addtime into
 * textNum and addTime. It is Serializable, and sorting compares zid values only.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 章节实体
 */
class Chapter : Serializable,Comparable<Chapter> {
    var id: Long = 0//章节id
    var zid: Int = 0//上一个章节id
    var mid: Int = 0//下一个章节id

    var bid: Int = 0//书籍id
    var name: String = ""//章节标题
    var pic: String = ""//章节小说的封面
    @SerializedName(value = "text_num")
    var textNum: String = ""//章节字数
    @SerializedName(value = "addtime")
    var addTime: String = ""//更新时间
    var text: String = ""//正文(非vip无)
    var pay: Int = 0//是否VIP 0：免费 1：vip
    var payurl: String = ""//章节购买地址
    var chapter_url: String = ""//章节第三方链接
    var spay: Int = 0//章节是否已经购买过了
    var down: Int = 0//是否已经缓存过了(0未缓存，1已缓存)
    var fav: Int = 0
    var c_state: Int = 0//900：大于300字 901：小于300字，不准收费 902：网络错误，请重新发送
    var chapter_index: Int = 0//当前章节在第几章
    var end_time: String = ""

    /**
     * Looks only at zid: the result is 0 when this.zid is greater than other.zid, and -1
     * otherwise. For example, zids 5 and 3 give 0, while 3 and 5, or 4 and 4, give -1.
     */
    override fun compareTo(other: Chapter): Int {
        //如果传入的id大于当前id，返回负一，列表不交换值
        return if (this.zid > other.zid) 0 else -1
    }

    override fun toString(): String {
        // Includes the whole text field, so the output can be as long as the chapter body.
        return "Chapter(id=$id, zid=$zid, mid=$mid, bid=$bid, name='$name', pic='$pic', textNum='$textNum', addTime='$addTime', text='$text', pay=$pay, payurl='$payurl', chapter_url='$chapter_url', spay=$spay, down=$down, fav=$fav, c_state=$c_state, chapter_index=$chapter_index, end_time='$end_time')"
    }


}
