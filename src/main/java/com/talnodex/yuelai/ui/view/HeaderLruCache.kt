package com.talnodex.yuelai.ui.view

import android.graphics.Bitmap
import android.util.LruCache

/**
 * HeaderImageView 的图片内存缓存：按 url 存 Bitmap，maxSize 为字节数
 */
class HeaderLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {

    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
