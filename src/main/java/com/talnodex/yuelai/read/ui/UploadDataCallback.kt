/*
 * A response callback for saving a book to the shelf; both success and failure are only logged,
 * with the failure message appended.
 */
package com.talnodex.yuelai.read.ui

import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger

/**
 * 上传数据回调
 */
class UploadDataCallback() : ResponseCallBack<BookBean>{
    override fun success(resultBean: BookBean?) {
        Logger.i("bookDetailsActivity","添加书架成功...");
    }

    override fun fail(msg: String?) {
        Logger.i("bookDetailsActivity","保存异常："+msg)
    }

}
