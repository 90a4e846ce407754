package com.talnodex.yuelai.bean

/**
 * 程序全局参数
 */
class AppParamsBean {
    /**
     * 本模块站点ID
     */
    var moduleSite = 0

    /**
     * APP返回广告等待时间：
     */
    var app_back_time = 0

    /**
     * 广告回调时间
     */
    var app_ad_time = 60000
}
