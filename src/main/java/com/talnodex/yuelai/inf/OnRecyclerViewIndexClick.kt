/*
 * Click callback that passes two Ints, an index and a position.
 */
package com.talnodex.yuelai.inf

interface OnRecyclerViewIndexClick {
    fun click(index : Int, position : Int)
}
