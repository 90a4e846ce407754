/*
 * Centres a left or right icon together with its text. The text view is drawn with gravity toward
 * the icon's side, and the canvas is shifted toward the middle. onDraw adds the text width, the
 * drawable padding and the icon width, takes the free space inside the padding, and moves the
 * drawing by half of it. When both sides have a drawable, the left one is used.
 */
package com.talnodex.yuelai.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * 图标和文字一起居中的 TextView：左（或右）侧的 compound drawable 紧挨文字，整体水平居中
 */
class DrawableCenterTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        val drawables = compoundDrawables
        val drawable = drawables[0] ?: drawables[2]
        if (drawable != null) {
            // Text and icon are drawn against the icon's edge, then shifted by half the free width.
            val left = drawables[0] != null
            val textWidth = paint.measureText(text.toString())
            val contentWidth = textWidth + compoundDrawablePadding + drawable.bounds.width()
            // Example: 200 px inside the padding, 60 px of text, 8 px of padding and a 24 px icon
            // leave free 108, so the drawing moves 54 px.
            val free = Math.max(width - paddingLeft - paddingRight - contentWidth, 0f)
            val wanted = (if (left) Gravity.LEFT else Gravity.RIGHT) or Gravity.CENTER_VERTICAL
            // Setting gravity triggers a new layout pass, so it is only assigned when it differs
            // from the wanted value.
            if (gravity != wanted) gravity = wanted
            val save = canvas.save()
            canvas.translate(if (left) free / 2 else -free / 2, 0f)
            super.onDraw(canvas)
            canvas.restoreToCount(save)
        } else {
            super.onDraw(canvas)
        }
    }
}
