/*
 * Sets item spacing for a two-column grid: even positions take half of `space` on the right and
 * odd positions half on the left, so the middle gap is about `space` and the outer edges stay
 * flush. `bottomSpace` goes under every item, except the last two positions when `isLastBottom` is
 * false.
 */
package com.talnodex.yuelai.other;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 样式装饰
 */
public class GridTwoDecoration extends RecyclerView.ItemDecoration {
    private int bottomSpace;
    private int space;
    private boolean isLastBottom;

    public GridTwoDecoration(int space , int bottomSpace , boolean isLastBottom) {
        super();
        this.space = space;
        this.bottomSpace = bottomSpace;
        this.isLastBottom = isLastBottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state) {

        if (recyclerView.getAdapter() == null) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(view);

        int column = position % 2;
        switch (column) {
            case 0:
                // Halving truncates, e.g. a space of 25 gives 12 per side and a gap of 24.
                outRect.right = (int) (space / 2.0f);
                break;
            default:
                outRect.left = (int) (space / 2.0f);
                break;
        }
        outRect.bottom = bottomSpace;
        if (!isLastBottom){
            int count = recyclerView.getAdapter().getItemCount();
            // Counts the items after this one. With 5 items, positions 3 and 4 lose their bottom
            // inset.
            int lastIndex = count - position -1;
            if (lastIndex < 2){
                outRect.bottom = 0;
            }
        }
    }
}
