/*
 * Serializable ad entry: type, image, click url and appid, defaulting to zero or empty.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable

class AdvBean : Serializable {
    /**
     * 广告类型
     */
    var type = 0

    /**
     * 广告图片
     */
    var pic: String = ""

    /**
     * 点击跳转地址
     */
    var url: String = ""

    /**
     * 广告ID
     */
    var appid: String = ""
}
