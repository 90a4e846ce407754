/*
 * Holds the startup settings that Gson reads from JSON: the ad countdown, module switches, contact
 * group, Baidu keys, ads, share text, statistics and ad ids, and update data. Nested objects stay
 * null when their key is missing, while string fields default to empty.
 */
package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class InitBean : Serializable {

    @SerializedName(value = "ads_time")
    var adsTime: Int = 0//开屏广告倒计时

    /**
     * 模块开关
     */
    var open: ModuleSwitchBean? = null

    @SerializedName(value = "contact_qun")
    var contact_qun: qqBean? = null
    var baidu: Baidu? = null



    /**
     * 广告
     */
    var adsList: AllAdvBean? = null

    @SerializedName(value = "contact_email")
    var contactEmail = ""

    /**
     * Gson accepts either share_text or share_txt for this field, and if both appear, the later
     * one in the JSON wins.
     */
    @SerializedName(value = "share_text", alternate = arrayOf("share_txt"))
    var shareText = ""

    @SerializedName(value = "stats_appkey")
    var statsAppKey = ""

    @SerializedName(value = "share_url")
    var shareUrl = ""

    @SerializedName(value = "ads_appid")
    var adsAppid: String = ""

    @SerializedName(value = "ads_zjssp_appid")
    var zjssp_id: String = ""

    //更新
    @SerializedName(value = "update")
    var updateBean: UpdateBean? = null

    /**
     * Nested, not inner, so Gson can build it without an enclosing InitBean.
     */
    class qqBean {
        var id = "";
        var key = "";
    }

    class Baidu {
        var appid = "";
        var appkey = "";
        var secretkey = "";
    }

}
