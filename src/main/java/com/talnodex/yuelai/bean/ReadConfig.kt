package com.talnodex.yuelai.bean

/**
 * Defaults are vertical page turning and no preloading.
 */
class ReadConfig {

    // 翻页类型 true为上下  false为左右
    var read_type =  true

    // 是否预加载数据
    var read_loading = false

}
