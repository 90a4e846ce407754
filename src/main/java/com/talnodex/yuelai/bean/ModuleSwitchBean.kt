/*
 * Holds integer switches for the book, comic, vod and music modules, plus request_url.
 */
package com.talnodex.yuelai.bean

/**
 * 模块开关
 */
class ModuleSwitchBean {

    //书籍开关
    var book = 0
    //漫画开关
    var comic = 0
    //视频开关
    var vod = 0
    //音乐开关
    var music = 0

    var request_url = ""

    /**
     * Leaves request_url out of the output.
     */
    override fun toString(): String {
        return "ModuleSwitchBean(book=$book, comic=$comic, vod=$vod, music=$music)"
    }


}
