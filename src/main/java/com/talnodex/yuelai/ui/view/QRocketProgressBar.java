/*
 * Draws a progress bar as two rounded rectangles. The background track spans the whole view, and
 * the fill covers current/max of the width. A percentage label is right-aligned inside the fill,
 * and a bitmap sits just past the fill's end. setCurrent stores the value and posts an invalidate,
 * and onDraw recomputes every position from current on each frame. Height is measured as at least
 * the text's line height plus 5dp.
 */
package com.talnodex.yuelai.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.talnodex.yuelai.R;

/**
 * 进度条控件
 */
public class QRocketProgressBar extends View {

    private int radius;
    /**
     * Defaults to 100 in the constructor, so current reads directly as a percentage.
     */
    private float max;
    private float current;
    private Paint paint;

    private Paint textPaint;

    private int textColor;

    private Bitmap bitmap;

    private int backColor;

    private int foreColor;

    /**
     * Shared by the background and fill passes; left and top stay 0, and right and bottom are
     * reassigned in onDraw before each use.
     */
    private RectF rectF;

    private RectF rectRocket;

    public QRocketProgressBar(Context context) {
        this(context,null);
    }

    public QRocketProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = 100;
        backColor = ResourcesCompat.getColor(context.getResources(), R.color.book_city_basic_border, null);
        foreColor = ResourcesCompat.getColor(context.getResources(), R.color.theme_color, null);
        textColor = ResourcesCompat.getColor(context.getResources(), R.color.white, null);
        rectF = new RectF();
        rectF.left = 0;
        rectF.top = 0;

        rectRocket = new RectF();
        rectRocket.top = dip2px(2);

        radius = dip2px(30);

        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(sp2px());
        textPaint.setColor(textColor);

        // Decoded once here and reused on every draw.
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_progress);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The height comes from measure with the font line height plus 5dp as its floor.
        setMeasuredDimension(widthMeasureSpec, measure(heightMeasureSpec, fontMetrics.bottom - fontMetrics.top + dip2px(5)));
    }

    private int measure(int measureSpec, float defaultSize) {
        int measureMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        // Only an EXACTLY spec contributes its size; AT_MOST and UNSPECIFIED fall back to
        // defaultSize. For example, EXACTLY 20px with a 29px default still yields 29.
        int value = measureMode == MeasureSpec.EXACTLY ? measureSize : 0;
        return (int) Math.max(value, defaultSize);
    }

    public void setCurrent(float current) {
        this.current = current;
        // postInvalidate queues a redraw, so this may be called from a non-UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制背景
        paint.setColor(backColor);
        rectF.right = getWidth();
        rectF.bottom = getHeight();
        canvas.drawRoundRect(rectF, radius, radius, paint);

        //绘制进度
        rectF.right = (current / max) * getWidth();
        paint.setColor(foreColor);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        //绘制文字
        String text = ((int) (current / max * 100)) + "%";
        float textWidth = textPaint.measureText(text);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Centres the font's top-to-bottom box vertically: half the height plus half the text
        // height, minus the descent below the baseline.
        float baseLineY = getHeight() / 2f + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        // The label's right edge sits 13dp inside the fill's end; for small fills the x position
        // goes below 0 and the text starts off the left side.
        canvas.drawText(text, rectF.right - dip2px(13) - textWidth, baseLineY, textPaint);
        //绘制小火箭
        rectRocket.bottom = getHeight() - dip2px(2);
        rectRocket.left = rectF.right + dip2px(8);
        rectRocket.right = bitmap.getWidth();
        // The bitmap's left edge is 8dp past the fill's end, and it is centred vertically.
        canvas.drawBitmap(bitmap, rectF.right + dip2px(8), (getHeight() - bitmap.getHeight()) / 2f, paint);
    }


    public int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 13dp at density 2.75 gives 35.75 + 0.5, truncated to 36.
        return (int) (dpValue * scale + 0.5f);
    }


    private int sp2px(){
        // Label size is fixed at 14sp, scaled by the user's font setting through the display
        // metrics.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getContext().getResources().getDisplayMetrics());
    }

}
