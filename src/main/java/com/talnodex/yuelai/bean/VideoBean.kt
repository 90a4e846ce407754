/*
 * Holds video playback details: the source site, the read position and name, and the video and
 * chapter titles and URLs.
 */
package com.talnodex.yuelai.bean

class VideoBean {
    var web_id = 0 //源站id
    var read_xid = 0
    var read_page = 0
    var read_name = ""
    var vod_name = ""
    var vod_pic = ""
    var chapter_url = ""
    var chapter_name = ""
}
