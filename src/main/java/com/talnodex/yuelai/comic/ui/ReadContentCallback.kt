/*
 * First step of loading a chapter for reading: a result updates the global request url and the
 * token in map, then map gets the chapter url at index and type comic and goes to getAnalysisData,
 * whose ReadImagesCallback uses index, toIndex and topY from this object.
 */
package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils

class ReadContentCallback(
        val activity: ComicReadActivity,
        val map: MutableMap<String, Any>,
        val index: Int,
        val toIndex: Int,
        val topY: Int) : ResponseCallBack<AnalysisBean> {
    override fun success(resultBean: AnalysisBean?) {
        // A null result still sends the request, reusing whatever token map already holds.
        if (resultBean != null) {
            QUtils.mModuleSwitch?.request_url = resultBean.url
            map["token"] = resultBean.token
        }
        map["url"] = activity.mChapterData!![index].chapter_url
        map["type"] = "comic"
        RClient.getImpl(activity.mActivity, false).getAnalysisData(map, ReadImagesCallback(this))
    }

    override fun fail(msg: String?) {
        Logger.i("comicReadActivity", "解析异常$msg")
    }
}
