/*
 * Pairs a name with a url, and both start as empty strings.
 */
package com.talnodex.yuelai.bean

import java.io.Serializable

/**
 * 漫画分集对象
 */
class EpisodeBean : Serializable {

    var name: String = ""//标题
    var url: String = ""//链接地址

}
