package com.talnodex.yuelai.read.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.Scroller;

/**
 * Base of the page-turn animations. It holds the current and next page bitmaps that the page
 * widget owns, where the turn started and where the finger (or the Scroller) is now, which way
 * the page turns and whether the turn was cancelled. Subclasses draw the turn in progress
 * (drawMove); by default the page at rest (drawStatic) is the current or the next page and the
 * Scroller finishes the turn from the touch point (startAnimation).
 */
public abstract class AnimationProvider {

    /**
     * Which way the page turns: NEXT moves forward, PRE moves back, NONE means no turn is shown.
     */
    public enum Direction {
        NONE, NEXT, PRE
    }

    //动画时长（翻过一整页）
    protected static final int ANIMATION_DURATION = 400;

    protected Bitmap mCurPageBitmap;
    protected Bitmap mNextPageBitmap;
    protected int mScreenWidth;
    protected int mScreenHeight;
    //起始点
    protected PointF mStartPoint = new PointF();
    //当前触摸点
    protected PointF mTouch = new PointF();
    private Direction mDirection = Direction.NONE;
    private boolean isCancel = false;

    public AnimationProvider(Bitmap cur, Bitmap next, int screenWidth, int screenHeight) {
        mCurPageBitmap = cur;
        mNextPageBitmap = next;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    /**
     * 绘制滑动中的页面
     */
    public abstract void drawMove(Canvas canvas);

    /**
     * 绘制静止时的页面：翻页取消时仍是当前页，否则是翻到的页
     */
    public void drawStatic(Canvas canvas) {
        if (getCancel()) {
            canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
        }
    }

    /**
     * 开始翻页动画：把触摸点滚到翻页的终点
     */
    public void startAnimation(Scroller scroller) {
        scrollToEnd(scroller);
    }

    public void setStartPoint(float x, float y) {
        mStartPoint.x = x;
        mStartPoint.y = y;
    }

    public void setTouchPoint(float x, float y) {
        mTouch.x = x;
        mTouch.y = y;
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public boolean getCancel() {
        return isCancel;
    }

    /**
     * How far the page has moved in the turn's direction, from 0 (not moved) to the screen width
     * (turned fully).
     */
    protected float getMoveDistance() {
        float dis = mDirection == Direction.PRE ? mTouch.x - mStartPoint.x : mStartPoint.x - mTouch.x;
        return Math.max(0, Math.min(mScreenWidth, dis));
    }

    /**
     * Scrolls the touch point to where the turn ends: one screen width past the start point in the
     * turn's direction, or back to the start point when the turn was cancelled. The time is the
     * share of a whole-page turn that is left.
     */
    protected void scrollToEnd(Scroller scroller) {
        float endX;
        if (getCancel()) {
            endX = mStartPoint.x;
        } else if (mDirection == Direction.PRE) {
            endX = mStartPoint.x + mScreenWidth;
        } else {
            endX = mStartPoint.x - mScreenWidth;
        }
        int dx = (int) (endX - mTouch.x);
        int duration = ANIMATION_DURATION * Math.abs(dx) / Math.max(1, mScreenWidth);
        scroller.startScroll((int) mTouch.x, (int) mTouch.y, dx, 0, Math.max(1, duration));
    }
}
