/*
 * Sets item spacing for a four-column grid: each item's column (`position % 4`) picks left and
 * right insets so that every item gives up 1.5·`factSpace` and every gap is 2·`factSpace`. With
 * `space` 30, `factSpace` is 20 and each gap is 40. Every item also gets `bottomSpace` below it,
 * except the last four positions when `isLastBottom` is false.
 */
package com.talnodex.yuelai.other;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 样式装饰
 */
public class GridForeDecoration extends RecyclerView.ItemDecoration {
    private int factSpace;
    private int bottomSpace;
    private boolean isLastBottom;

    public GridForeDecoration(int space , int bottomSpace , boolean isLastBottom) {
        super();
        // Truncated to an int, e.g. a space of 31 gives 20.
        factSpace = (int) (space / 1.5f);
        this.bottomSpace = bottomSpace;
        this.isLastBottom = isLastBottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state) {

        if (recyclerView.getAdapter() == null) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(view);

        // Insets per column: 30|0+10|20, 20|10, 0+30. Each side sums to 30, and each adjacent pair
        // sums to 40 (with `factSpace` 20).
        int column = position % 4;
        switch (column) {
            case 0:
                outRect.right = (int) (1.5 * factSpace);
                break;
            case 1:
                outRect.left = (int) (factSpace / 2.0f);
                outRect.right = factSpace;
                break;
            case 2:
                outRect.left = factSpace;
                outRect.right = (int) (factSpace / 2.0f);

                break;
            default:
                outRect.left = (int) (1.5 * factSpace);

                break;
        }
        outRect.bottom = bottomSpace;
        if (!isLastBottom){
            int count = recyclerView.getAdapter().getItemCount();
            // Counts the items after this one. With 10 items, positions 6 to 9 have fewer than 4
            // after them and lose their bottom inset.
            int lastIndex = count - position -1;
            if (lastIndex < 4){
                outRect.bottom = 0;
            }
        }
    }
}
