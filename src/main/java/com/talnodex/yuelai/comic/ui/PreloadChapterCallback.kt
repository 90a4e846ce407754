/*
 * First step of preloading the chapter at index: the result's url is stored in the global module
 * switch and its token in map, then the same map, now holding the chapter url, is sent to
 * getAnalysisData with PreloadComicCallback, which reads activity and index back from this object.
 */
package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.QUtils

class PreloadChapterCallback(val activity: ComicReadActivity, val map: MutableMap<String, Any>, val index: Int) : ResponseCallBack<AnalysisBean> {
    override fun success(resultBean: AnalysisBean?) {
        QUtils.mModuleSwitch!!.request_url = resultBean!!.url
        map["token"] = resultBean.token
        map["url"] = activity.mChapterData!![index].chapter_url
        RClient.getImpl(activity.mActivity, false).getAnalysisData(map, PreloadComicCallback(this))
    }

    override fun fail(msg: String?) {
        println("获取异常： $msg")
    }
}
