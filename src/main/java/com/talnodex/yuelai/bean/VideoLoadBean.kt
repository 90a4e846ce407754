package com.talnodex.yuelai.bean

import java.io.Serializable

class VideoLoadBean : Serializable{
    var vid = 0L //自定义
    var webId = 0 //源站id
    var vodName = ""
    var vodPic = ""
    var vodNetworkUrl = "" //视频网络地址
    var vodUrl = "" //视频本地存储地址
    var fileSize = "" //文件大小
    var downState = 0 //0 下载中 1暂停下载 2，下载完成
    /**
     * Progress is loadNumber out of fileNumber, for example 3 of 12 segments is 25%.
     */
    var loadNumber = 0 //当前下载文件数量
    var fileNumber = 0 //对应的文件一共的片段数量
}
