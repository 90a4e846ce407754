package com.talnodex.yuelai.other

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space below each item of a vertical list. With isLastBottom false the last item gets none.
 */
class LinearLayoutDecoration(private val space: Int, private val isLastBottom: Boolean) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = space
        if (!isLastBottom && parent.adapter != null) {
            if (parent.getChildAdapterPosition(view) == parent.adapter!!.itemCount - 1) {
                outRect.bottom = 0
            }
        }
    }
}
