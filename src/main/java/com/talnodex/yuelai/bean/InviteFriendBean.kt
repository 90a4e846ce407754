/*
 * Holds invite text, invite count and time as plain mutable fields.
 */
package com.talnodex.yuelai.bean

class InviteFriendBean {
    var text = ""  //邀请说明
    var nums = 0     //邀请人数
    var adtime = ""  //邀请时间

    override fun toString(): String {
        return "InviteFriendBean(text='$text', nums=$nums, adtime='$adtime')"
    }
}
