/*
 * Final step of loading a chapter: the image list is shown via setComicShowData at toIndex and
 * topY, cached for the chapter, and the recycler view's refresh and load-more states are ended.
 * Until read_loading is set, the first result is checked: a non-empty list sets it and, at four
 * images or fewer, asks for more through setChapterCacheData(2), while an empty list reveals the
 * empty layout and a dialog offering another source or leaving the reader.
 */
package com.talnodex.yuelai.comic.ui

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.Logger

class ReadImagesCallback(private val owner: ReadContentCallback) : ResponseCallBack<AnalysisBean> {
    override fun success(resultBean: AnalysisBean?) {
        Logger.i("comicReadActivity", resultBean!!.toString() + "")
        // The url label is set from now_chapterId before it changes to index, so it shows the
        // chapter that was current when the request began.
        owner.activity.findViewById<TextView>(R.id.comic_read_url).text = owner.activity.mChapterData!![owner.activity.now_chapterId].chapter_url.toString()
        owner.activity.now_chapterId = owner.index
        val comicBean = ComicBean()
        comicBean.image = resultBean.list?.toMutableList()
        Logger.i("comicread", "获取阅读内容信息RClient----now_chapterId--" + owner.activity.now_chapterId + "")
        owner.activity.setComicShowData(comicBean, owner.toIndex, owner.topY)
        owner.activity.addComicImgCache(resultBean.list!!, owner.activity.mChapterData!![owner.index])
        // Both refresh and load-more states end on every success, whichever gesture started the
        // load.
        owner.activity.findViewById<SCRecyclerView>(R.id.comic_recyclerview).loadMoreComplete()
        owner.activity.findViewById<SCRecyclerView>(R.id.comic_recyclerview).refreshComplete()
        // Once read_loading is true these first-load checks are skipped for later chapters.
        if (!owner.activity.mConfig.read_loading) {
            if (comicBean.image!!.size > 0) {
                owner.activity.mConfig.read_loading = true
                // For example, a chapter of 3 images requests more chapter data, while one of 5
                // does not.
                if (comicBean.image!!.size <= 4) {
                    owner.activity.setChapterCacheData(2)
                }
            } else {
                owner.activity.findViewById<RelativeLayout>(R.id.no_message).visibility = View.VISIBLE
                GetDialog.commonConfirmPop(owner.activity.mActivity, "获取数据异常", "获取数据失败，请更换其它站源!", object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        // Button 1 switches the source; any other position closes the reader.
                        if (position == 1) {
                            owner.activity.changeSource()
                        } else {
                            owner.activity.finish()
                        }
                    }

                })
            }
        }
    }

    override fun fail(msg: String?) {
        Logger.i("comicReadActivity", msg.toString() + "")
    }
}
