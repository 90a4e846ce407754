/*
 * Looks up the current book on the site described by `mWebRule` and refreshes the reader's stored
 * data for it. The task searches the site by book name and fetches each result's detail page. When
 * a result's title matches exactly, it copies the content URL, cover image and chapter-list URL
 * into `readData`. After the loop, it posts a UI-thread step that saves `readData` to the shelf,
 * clears the chapter list and rebuilds the reading view. Any failure shows a toast and logs
 * instead.
 */
package com.talnodex.yuelai.read.ui

import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import java.net.URLEncoder

internal class UpdateReadDataTask(private val activity: BookReadActivity) : Runnable {

    override fun run() {
        try {
            var searchName = activity.readData.name
            // Only the "gbk" charset gets the name percent-encoded as GBK bytes; for any other
            // charset the raw name is inserted unencoded.
            if (activity.mWebRule.charset == "gbk") {
                //转换-防止根据错误链接中文乱码
                searchName = URLEncoder.encode(activity.readData.name, "GBK")
            }
            // The URL is base + search path + "?" + the parameter template with every "%t"
            // replaced, e.g. url "U", search_uri "/s", parameter "q=%t" give "U/s?q=name".
            val url =
                activity.mWebRule.url + activity.mWebRule.search_uri + "?" + activity.mWebRule.search_parameter.replace(
                    "%t",
                    searchName
                )
            // If `header` is null, `!!` throws here and control goes to the catch block.
            val document = WebDataUtils.setHttpHeader(url, activity.mWebRule.header!!, activity.mWebRule.list_rules)
            val vodElements = document.select(activity.mWebRule.list_rules)
            for (vodElement in vodElements) {
                var vodHref: String = vodElement.select(activity.mWebRule.title_url_rule).attr("href")
                // This is a substring test, so a relative href gets the base URL prefixed, while
                // any href already containing the base is kept as is.
                if (!vodHref.contains(activity.mWebRule.url)) {
                    vodHref = activity.mWebRule.url + vodHref
                }
                //获取跳转链接的详细内容
                val vodDetailDocument =
                    WebDataUtils.setHttpHeader(vodHref, activity.mWebRule.header!!, activity.mWebRule.title_rule)
                val vodName =
                    WebDataUtils.getContentByRule(
                        vodDetailDocument,
                        activity.mWebRule.title_rule,
                        1
                    )
                // Only exact string equality counts as a match, and every matching result
                // overwrites the fields, so the last match wins.
                if (vodName == activity.readData.name) {
                    //内容直跳
                    if (activity.mWebRule.content_url_rule != "") {
                        activity.readData.web_url =
                            activity.mWebRule.url+vodElement.select(activity.mWebRule.title_url_rule)
                                .attr("href")
                    }
                    activity.readData.book_img =
                        WebDataUtils.getImgByRule(vodDetailDocument, activity.mWebRule.pic_rule, activity.mWebRule.url)

                    //目录列表跳转
                    if (activity.mWebRule.title_url_rule != "") {
                        // The `continue` only skips the absolute-URL assignment below, since
                        // nothing else follows in the loop body.
                        val bookUrl = vodElement.select(activity.mWebRule.title_url_rule).attr("href")
                        if (!bookUrl.contains(activity.mWebRule.url)) {
                            activity.readData.chapter_list_url = activity.mWebRule.url + bookUrl
                            continue
                        }
                        activity.readData.chapter_list_url = bookUrl
                    }
                }

            }
            // The save, the clear and the view rebuild happen once, after all results are
            // processed, and on the UI thread.
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    SqlDataUtils.updateShelfById(activity.readData)
                    activity.mChapterList.clear()
                    activity.initReadView()
                }
            })
        } catch (e: Exception) {
            // Errors from the network, the parsing or `header!!` land here; `readData` may be
            // partly updated but is not saved.
            ToastUtils.showMessage(activity.mActivity, "切换数据异常,请刷新重试")
            Logger.i(activity.TAG, "获取异常$e")
        }
    }
}
