/*
 * Single-method callback that receives one Int position when a list item is clicked.
 */
package com.talnodex.yuelai.inf

interface OnRecyclerViewClickListener {
    fun click(position: Int)
}
