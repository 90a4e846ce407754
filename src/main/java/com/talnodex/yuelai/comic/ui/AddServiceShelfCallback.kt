package com.talnodex.yuelai.comic.ui

import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger

class AddServiceShelfCallback : ResponseCallBack<BookBean> {
    override fun success(resultBean: BookBean?) {
        Logger.i("bookDetailsActivity", "添加书架成功...")
    }

    override fun fail(msg: String?) {
        Logger.i("bookDetailsActivity", "保存异常：" + msg)
    }
}
