package com.talnodex.yuelai.bean

import java.io.Serializable

/**
 * A page of a list reply: the items, the current page, the item total and pageJs, the number of
 * pages (0 when the server does not page).
 */
class BaseBean<T> : Serializable {
    var list: MutableList<T>? = null
    var page = 0
    var total = 0
    var pageJs = 0
}
