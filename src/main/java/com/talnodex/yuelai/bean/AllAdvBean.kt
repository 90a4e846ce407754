package com.talnodex.yuelai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * 所有广告的实体
 */
class AllAdvBean : Serializable {
    /**
     * 开屏广告
     */
    var start: AdvBean? = null

    /**
     * 底部广告
     */
    @SerializedName("banner")
    var banner: AdvBean? = null

    /**
     * 漫画详情广告
     */
    @SerializedName("details")
    var details: AdvBean? = null

    /**
     * “看到最下面” 广告
     */
    @SerializedName("read_down")
    var readDown: AdvBean? = null

    /**
     * “章节末”  广告
     */
    @SerializedName("read_last")
    var readLast: AdvBean? = null

    /**
     * 插屏广告
     */
    @SerializedName("incentive")
    var incentive: AdvBean? = null
}
