package com.talnodex.yuelai.bean

class FontsBean {

    var name: String = ""//字体名称
    /**
     * Size is kept as the raw string, not parsed into a number.
     */
    var size: String = ""//字体大小
    var pic: String = ""//字体图片
    var downurl: String = ""//字体下载地址

}
