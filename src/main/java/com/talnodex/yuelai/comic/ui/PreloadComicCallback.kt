/*
 * Second step of preloading a chapter: the returned image list is stored as a ComicBean in
 * mComicListData at index, together with its own and neighbouring chapter ids, and the images are
 * handed to addComicImgCache for that chapter. Failures are only logged.
 */
package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger

class PreloadComicCallback(private val owner: PreloadChapterCallback) : ResponseCallBack<AnalysisBean> {
    override fun success(resultBean: AnalysisBean?) {
        Logger.i("comicReadActivity", resultBean!!.toString() + "")
        val comicBean = ComicBean()
        // The list is copied into a mutable list; a null list leaves image null here, and the
        // list!! calls below then throw.
        comicBean.image = resultBean.list?.toMutableList()
        val index = owner.index
        comicBean.zid = index
        // These are neighbour chapter ids around index. For example, index 3 with 10 chapters
        // gives szid 2 and xzid 4. Index 0 and 1 both give szid 0, and index 9 xzid 9, itself.
        comicBean.szid = if (index - 1 <= 0) 0 else index - 1
        val mChapterData = owner.activity.mChapterData!!
        comicBean.xzid = if (index < mChapterData.size - 1) index + 1 else mChapterData.size - 1
        val mComicListData = owner.activity.mComicListData!!
        mComicListData[index] = comicBean
        Logger.i(
            "comicread",
            "预加载----index" + comicBean.zid + "----" + comicBean.szid + "----" + comicBean.xzid + "----" + resultBean.list!!.toString() + ""
        )
        // The image cache is tied to the chapter at the same index as the stored ComicBean.
        owner.activity.addComicImgCache(resultBean.list!!, mChapterData[index])
    }

    override fun fail(msg: String?) {
        Logger.i("comicReadActivity", msg.toString() + "")
    }

}
