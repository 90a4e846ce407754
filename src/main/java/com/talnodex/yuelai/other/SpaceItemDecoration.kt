/*
 * Gives each RecyclerView item a fixed left and bottom offset, and drops the bottom offset for the
 * last spanCount adapter positions.
 */
package com.talnodex.yuelai.other

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration(private val leftSpace: Int, private val bottomSpace: Int, private val spanCount: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = leftSpace
        outRect.bottom = bottomSpace
        if (parent.adapter == null) return
        // With spanCount 3 and 9 items, position 6 gives 9-6-1=2, which is less than 3, so
        // positions 6 to 8 get a bottom offset of 0.
        if (spanCount != 0 && bottomSpace != 0) {
            // Items in the last row get no bottom space
            var lastItem =
                parent.adapter!!.itemCount - parent.getChildLayoutPosition(view) - 1 < spanCount
            if (lastItem)
                outRect.bottom = 0
        }
    }
}
