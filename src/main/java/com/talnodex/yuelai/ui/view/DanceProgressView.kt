/*
 * Draws four rounded bars whose heights follow a shared phase running from 0 to 1. start creates a
 * linear ValueAnimator of 800 ms that repeats forever; on every frame it writes phase and
 * invalidates. onDraw turns phase into bar heights. cancel, and also detaching from the window,
 * stop the animator and drop it, so a later start builds a new one.
 */
package com.talnodex.yuelai.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.talnodex.yuelai.R

/**
 * 加载动画控件：几根竖条依次上下跳动，start() 开始，cancel() 停止
 */
class DanceProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barCount = 4
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.theme_color)
    }
    private val rect = RectF()
    private var phase = 0f
    private var animator: ValueAnimator? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Without a size from the layout the view takes 40dp x 30dp.
        val density = resources.displayMetrics.density
        // resolveSize keeps an EXACTLY size from the parent and caps the 40x30dp default at an
        // AT_MOST limit.
        setMeasuredDimension(
            resolveSize((40 * density).toInt(), widthMeasureSpec),
            resolveSize((30 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentW = (width - paddingLeft - paddingRight).toFloat()
        val contentH = (height - paddingTop - paddingBottom).toFloat()
        if (contentW <= 0 || contentH <= 0) return
        // Bars and gaps share the width equally; each bar follows the phase a quarter cycle after
        // the one before it, so the bars rise and fall in turn.
        val barW = contentW / (barCount * 2 - 1)
        for (i in 0 until barCount) {
            val t = (phase + i.toFloat() / barCount) % 1f
            // A triangle wave: scale is 0.3 at t=0, rises to 1.0 at t=0.5, then falls back toward
            // 0.3. At t=0.25 it is 0.3+0.7*0.5=0.65.
            val scale = 0.3f + 0.7f * (if (t < 0.5f) t * 2 else (1 - t) * 2)
            val barH = contentH * scale
            val left = paddingLeft + i * barW * 2
            // Each bar is centred vertically, so it grows and shrinks from the middle.
            val top = paddingTop + (contentH - barH) / 2
            rect.set(left, top, left + barW, top + barH)
            canvas.drawRoundRect(rect, barW / 2, barW / 2, paint)
        }
    }

    /** 开始动画 */
    fun start() {
        // A second start while the animator runs is ignored, so two animators never drive phase at
        // once.
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** 停止动画 */
    fun cancel() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        cancel()
        super.onDetachedFromWindow()
    }
}
