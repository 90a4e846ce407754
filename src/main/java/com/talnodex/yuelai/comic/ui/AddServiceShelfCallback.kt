/*
 * Response callback for adding a comic to the shelf; both success and failure are only logged
 * under the same tag, with no change to the screen.
 */
package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger

class AddServiceShelfCallback : ResponseCallBack<ComicBean> {
    override fun success(resultBean: ComicBean?) {
        Logger.i("bookDetailsActivity", "添加书架成功...")
    }

    override fun fail(msg: String?) {
        Logger.i("bookDetailsActivity", "保存异常：" + msg)
    }
}
