/*
 * Click callback with index, position and an Int type; the companion defines type codes 0 to 3.
 */
package com.talnodex.yuelai.inf

interface OnRecyclerViewIndexTypeClick {
    fun click(index: Int, position: Int, type: Int)
    companion object {
        const val TYPE_LINE = 0x00
        const val TYPE_MORE =  0x01
        const val TYPE_GRID =  0x02
        const val TYPE_MODULE =  0x03

    }
}
