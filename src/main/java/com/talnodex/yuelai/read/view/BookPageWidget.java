/*
 * Touch drives each turn through the AnimationProvider: startTurn asks the TouchListener and, if
 * allowed, sets start point, touch point and direction; drag moves update the touch point; on
 * release startAnimation starts the Scroller, and computeScroll copies its position into the touch
 * point each frame until finishTurn resets the direction to NONE and calls scrollComplete. onDraw
 * uses drawMove while a direction is set, else drawStatic. The provider holds both page bitmaps by
 * reference, so new bitmaps need a new provider.
 */
package com.talnodex.yuelai.read.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.talnodex.yuelai.read.animation.AnimationProvider;
import com.talnodex.yuelai.read.animation.CoverAnimation;
import com.talnodex.yuelai.read.animation.NoneAnimation;
import com.talnodex.yuelai.read.animation.SimulationAnimation;
import com.talnodex.yuelai.read.animation.SlideAnimation;
import com.talnodex.yuelai.read.bean.ReadConfig;

/**
 * The novel page view. It owns the current and next page bitmaps that DrawView paints, and turns
 * pages on touch with the animation of the chosen page mode: a tap in the middle third calls
 * center(), a tap on the left third turns back, a tap on the right third or a drag turns in the
 * drag's direction. The TouchListener decides whether a turn may start; dragging back before
 * letting go cancels it.
 */
public class BookPageWidget extends View {

    private int mScreenWidth;
    private int mScreenHeight;
    //页面背景
    private Bitmap mBgBitmap;
    //当前页
    private Bitmap mCurPageBitmap;
    //下一页（或上一页）
    private Bitmap mNextPageBitmap;
    /**
     * Remembered so initPage can rebuild the animation in the same mode.
     */
    private int mPageMode = ReadConfig.PageMode.PAGE_MODE_SIMULATION;
    private AnimationProvider mAnimationProvider;
    private Scroller mScroller;
    private TouchListener mTouchListener;
    /**
     * Distance a finger must move before a touch counts as a drag instead of a tap.
     */
    private int mTouchSlop;

    /**
     * Where the finger went down; moveX is the previous x, used to spot a drag back.
     */
    private float downX, downY;
    private float moveX;
    //是否在滑动
    private boolean isMove = false;
    //是否翻向下一页
    private boolean isNext = false;
    //是否取消翻页
    private boolean cancelPage = false;
    //不能翻页
    private boolean noNext = false;
    //动画是否在进行
    private boolean isRunning = false;

    public BookPageWidget(Context context) {
        this(context, null);
    }

    public BookPageWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookPageWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 设置页面背景，initPage时铺到两张页面上
     */
    public void setCurPage(Bitmap bitmap) {
        mBgBitmap = bitmap;
    }

    /**
     * Makes new current and next page bitmaps of screen width and the given height, each laid
     * with the background from setCurPage, and rebuilds the page animation on them.
     */
    public void initPage(int height) {
        mScreenHeight = height;
        // RGB_565 uses 2 bytes a pixel and no alpha; at 1080 x 2000 each page takes 1080 × 2000 ×
        // 2 = 4,320,000 bytes.
        mCurPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
        mNextPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
        if (mBgBitmap != null) {
            new Canvas(mCurPageBitmap).drawBitmap(mBgBitmap, 0, 0, null);
            new Canvas(mNextPageBitmap).drawBitmap(mBgBitmap, 0, 0, null);
        }
        // The old provider still points at the previous bitmaps, so the animation is rebuilt on
        // the new ones.
        setPageMode(mPageMode);
    }

    /**
     * 设置翻页模式，取值见 ReadConfig.PageMode
     */
    public void setPageMode(int pageMode) {
        mPageMode = pageMode;
        // Before initPage only the mode is stored; initPage applies it.
        if (mCurPageBitmap == null || mNextPageBitmap == null) {
            return;
        }
        switch (pageMode) {
            case ReadConfig.PageMode.PAGE_MODE_SIMULATION:
                mAnimationProvider = new SimulationAnimation(mCurPageBitmap, mNextPageBitmap, mScreenWidth, mScreenHeight);
                break;
            case ReadConfig.PageMode.PAGE_MODE_SLIDE:
                mAnimationProvider = new SlideAnimation(mCurPageBitmap, mNextPageBitmap, mScreenWidth, mScreenHeight);
                break;
            case ReadConfig.PageMode.PAGE_MODE_COVER:
                mAnimationProvider = new CoverAnimation(mCurPageBitmap, mNextPageBitmap, mScreenWidth, mScreenHeight);
                break;
            default:
                // Any other mode value falls back to NoneAnimation.
                mAnimationProvider = new NoneAnimation(mCurPageBitmap, mNextPageBitmap, mScreenWidth, mScreenHeight);
                break;
        }
        postInvalidate();
    }

    public Bitmap getCurPage() {
        return mCurPageBitmap;
    }

    public Bitmap getNextPage() {
        return mNextPageBitmap;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setTouchListener(TouchListener mTouchListener) {
        this.mTouchListener = mTouchListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnimationProvider == null || mCurPageBitmap == null || mCurPageBitmap.isRecycled()) {
            return;
        }
        if (mAnimationProvider.getDirection() != AnimationProvider.Direction.NONE) {
            mAnimationProvider.drawMove(canvas);
        } else {
            mAnimationProvider.drawStatic(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the gesture coming to this view even while turns cannot start.
        if (mAnimationProvider == null || mTouchListener == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture resets the drag, blocked and cancel flags and remembers its
                // start.
                downX = x;
                downY = y;
                moveX = x;
                isMove = false;
                noNext = false;
                cancelPage = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isMove) {
                    // A move past the slop on either axis, even a vertical one, starts a drag.
                    isMove = Math.abs(downX - x) > mTouchSlop || Math.abs(downY - y) > mTouchSlop;
                    if (!isMove) {
                        break;
                    }
                    // 开始滑动：按方向询问能否翻页
                    isNext = x - downX <= 0;
                    // The turn starts from the down point, so getMoveDistance counts from there:
                    // down at 800 and now at 780 means a forward turn already 20 px along.
                    if (!startTurn(isNext, downX, downY)) {
                        // A refused turn makes the rest of the gesture, release included, do
                        // nothing.
                        noNext = true;
                        break;
                    }
                    mTouchListener.move();
                }
                if (noNext) {
                    break;
                }
                // 往回拖则取消翻页
                if (x != moveX) {
                    // Only the last step counts: turning forward, x going 700, 650, 660 leaves
                    // cancelPage true, and a later step left to 640 clears it.
                    cancelPage = isNext ? x - moveX > 0 : x - moveX < 0;
                }
                moveX = x;
                // Each move puts the touch point under the finger and redraws through drawMove.
                mAnimationProvider.setTouchPoint(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isMove) {
                    // A cancelled gesture that never dragged starts nothing.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        break;
                    }
                    // 点击：中间呼出菜单，左边上一页，右边下一页
                    if (x > mScreenWidth / 3f && x < mScreenWidth * 2 / 3f) {
                        mTouchListener.center();
                        break;
                    }
                    // With width 1080, taps with x in (360, 720) open the menu, x of 720 or more
                    // turns forward and x of 360 or less turns back.
                    isNext = x >= mScreenWidth * 2 / 3f;
                    // A tap turn starts with its touch point at the tap, so the Scroller then
                    // carries it through the whole page.
                    if (!startTurn(isNext, x, y)) {
                        break;
                    }
                } else if (noNext) {
                    break;
                } else if (cancelPage) {
                    mTouchListener.cancel();
                    // With cancel set, scrollToEnd returns to the start point and drawStatic shows
                    // the current page again.
                    mAnimationProvider.setCancel(true);
                }
                // Reached by a drag release or an allowed tap; the scroll time scales with the
                // distance left, out of 400 ms for a whole page.
                mAnimationProvider.startAnimation(mScroller);
                isRunning = !mScroller.isFinished();
                if (!isRunning) {
                    // If the Scroller reports finished right away, the turn ends here without
                    // waiting for computeScroll.
                    finishTurn();
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Asks the listener for the turn; when it allows it, the animation starts from (x, y) in that
     * direction.
     */
    private boolean startTurn(boolean next, float x, float y) {
        boolean can = next ? mTouchListener.nextPage() : mTouchListener.prePage();
        if (can) {
            // Clears a cancel left from the previous gesture before this turn starts.
            mAnimationProvider.setCancel(false);
            mAnimationProvider.setStartPoint(x, y);
            mAnimationProvider.setTouchPoint(x, y);
            mAnimationProvider.setDirection(next ? AnimationProvider.Direction.NEXT : AnimationProvider.Direction.PRE);
        }
        return can;
    }

    /**
     * 翻页动画结束，停在翻到的页（取消时停在原页）
     */
    private void finishTurn() {
        isRunning = false;
        // Direction NONE sends onDraw to drawStatic, which shows the turned-to page unless the
        // turn was cancelled.
        mAnimationProvider.setDirection(AnimationProvider.Direction.NONE);
        mTouchListener.scrollComplete();
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame moves the touch point to its position and posts a
        // redraw.
        if (mScroller.computeScrollOffset()) {
            mAnimationProvider.setTouchPoint(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (isRunning) {
            // The first frame after the Scroller stops ends the turn; finishTurn clears isRunning,
            // so it runs once.
            finishTurn();
        }
        super.computeScroll();
    }

    /**
     * 释放页面
     */
    public void destroy() {
        // Stopping the Scroller and clearing isRunning keeps computeScroll from finishing a turn;
        // onDraw then draws nothing until initPage makes new pages.
        mScroller.abortAnimation();
        isRunning = false;
        if (mCurPageBitmap != null) {
            mCurPageBitmap.recycle();
            mCurPageBitmap = null;
        }
        if (mNextPageBitmap != null) {
            mNextPageBitmap.recycle();
            mNextPageBitmap = null;
        }
    }

    /**
     * 翻页事件，由阅读页实现
     */
    public interface TouchListener {
        //点击中间区域
        void center();

        //上一页，返回能否翻页
        boolean prePage();

        //下一页，返回能否翻页
        boolean nextPage();

        //取消翻页
        void cancel();

        //开始拖动翻页
        void move();

        //翻页动画结束
        void scrollComplete();
    }
}
