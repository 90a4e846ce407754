package com.talnodex.yuelai.read.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Slide page turn: the current page and the page being turned to move side by side, as on a
 * strip, following the finger.
 */
public class SlideAnimation extends AnimationProvider {

    public SlideAnimation(Bitmap cur, Bitmap next, int screenWidth, int screenHeight) {
        super(cur, next, screenWidth, screenHeight);
    }

    @Override
    public void drawMove(Canvas canvas) {
        float dis = getMoveDistance();
        if (getDirection() == Direction.PRE) {
            // 上一页从左边滑入，当前页向右移出
            canvas.drawBitmap(mNextPageBitmap, dis - mScreenWidth, 0, null);
            canvas.drawBitmap(mCurPageBitmap, dis, 0, null);
        } else {
            // 当前页向左移出，下一页从右边滑入
            canvas.drawBitmap(mCurPageBitmap, -dis, 0, null);
            canvas.drawBitmap(mNextPageBitmap, mScreenWidth - dis, 0, null);
        }
    }
}
