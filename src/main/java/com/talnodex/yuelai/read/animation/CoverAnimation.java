package com.talnodex.yuelai.read.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

/**
 * Cover page turn: the upper page slides over the lower one, which stays still. Turning forward
 * the current page slides off to the left; turning back the previous page slides in from the
 * left. A shadow runs along the moving page's right edge.
 */
public class CoverAnimation extends AnimationProvider {

    //阴影宽度
    private static final int SHADOW_WIDTH = 30;
    private GradientDrawable mShadow;

    public CoverAnimation(Bitmap cur, Bitmap next, int screenWidth, int screenHeight) {
        super(cur, next, screenWidth, screenHeight);
        mShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x66000000, 0x00000000});
    }

    @Override
    public void drawMove(Canvas canvas) {
        float dis = getMoveDistance();
        float edge;
        if (getDirection() == Direction.PRE) {
            // 当前页不动，上一页盖在上面从左边滑入
            canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
            edge = dis;
            canvas.drawBitmap(mNextPageBitmap, edge - mScreenWidth, 0, null);
        } else {
            // 下一页不动，当前页盖在上面向左移出
            canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
            edge = mScreenWidth - dis;
            canvas.drawBitmap(mCurPageBitmap, -dis, 0, null);
        }
        // 移动页右边缘的阴影
        if (edge > 0 && edge < mScreenWidth) {
            mShadow.setBounds((int) edge, 0, (int) edge + SHADOW_WIDTH, mScreenHeight);
            mShadow.draw(canvas);
        }
    }
}
