package com.talnodex.yuelai.read.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

/**
 * Simulated paper turn: the upper page folds back along a vertical line. Left of the fold lies
 * the page's front; its part beyond the fold is mirrored back over it as the faded back of the
 * sheet, and right of the fold the lower page shows, shaded next to the fold. Turning forward the
 * current page folds away from the right edge; turning back the previous page unfolds from the
 * left edge.
 */
public class SimulationAnimation extends AnimationProvider {

    //折痕阴影宽度
    private static final int SHADOW_WIDTH = 40;
    private Paint mBackPaint;
    private GradientDrawable mUnderShadow;
    private GradientDrawable mBackShadow;

    public SimulationAnimation(Bitmap cur, Bitmap next, int screenWidth, int screenHeight) {
        super(cur, next, screenWidth, screenHeight);
        // 纸张背面：颜色变淡
        ColorMatrix cm = new ColorMatrix(new float[]{
                0.6f, 0, 0, 0, 102,
                0, 0.6f, 0, 0, 102,
                0, 0, 0.6f, 0, 102,
                0, 0, 0, 1, 0});
        mBackPaint = new Paint();
        mBackPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        mUnderShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x88000000, 0x00000000});
        mBackShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x55000000});
    }

    @Override
    public void drawMove(Canvas canvas) {
        float dis = getMoveDistance();
        if (getDirection() == Direction.PRE) {
            // 上一页从左边展开，盖在当前页上
            drawFold(canvas, mNextPageBitmap, mCurPageBitmap, dis);
        } else {
            // 当前页从右边折起，露出下一页
            drawFold(canvas, mCurPageBitmap, mNextPageBitmap, mScreenWidth - dis);
        }
    }

    /**
     * Draws the upper page folded at x = fold over the lower page.
     */
    private void drawFold(Canvas canvas, Bitmap upper, Bitmap lower, float fold) {
        // The folded-back part is as wide as what lies beyond the fold.
        float backLeft = Math.max(0, 2 * fold - mScreenWidth);

        // 下层页面：折痕右边
        canvas.save();
        canvas.clipRect(fold, 0, mScreenWidth, mScreenHeight);
        canvas.drawBitmap(lower, 0, 0, null);
        mUnderShadow.setBounds((int) fold, 0, (int) fold + SHADOW_WIDTH, mScreenHeight);
        mUnderShadow.draw(canvas);
        canvas.restore();

        // 上层页面正面：折痕左边
        canvas.save();
        canvas.clipRect(0, 0, fold, mScreenHeight);
        canvas.drawBitmap(upper, 0, 0, null);
        canvas.restore();

        // 上层页面背面：折过去的部分沿折痕镜像
        canvas.save();
        canvas.clipRect(backLeft, 0, fold, mScreenHeight);
        canvas.save();
        canvas.translate(2 * fold, 0);
        canvas.scale(-1, 1);
        canvas.drawBitmap(upper, 0, 0, mBackPaint);
        canvas.restore();
        mBackShadow.setBounds((int) fold - SHADOW_WIDTH, 0, (int) fold, mScreenHeight);
        mBackShadow.draw(canvas);
        canvas.restore();
    }
}
