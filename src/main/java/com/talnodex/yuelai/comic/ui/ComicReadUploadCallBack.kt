/*
 * Handles the result of saving a comic reading record: on success it logs and sends message 1000
 * to the "shelf_cartoon" handler if one is registered, and ignores failures.
 */
package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.QUtils

class ComicReadUploadCallBack : ResponseCallBack<ComicBean> {
    // 记录保存成功后通知漫画书架刷新
    override fun success(resultBean: ComicBean?) {
        System.out.println("漫画保存记录成功")
        if (QUtils.handlers["shelf_cartoon"] != null) {
            QUtils.handlers["shelf_cartoon"]!!.sendEmptyMessage(1000)
        }
    }
    override fun fail(msg: String?) {
    }
}
