/*
 * Cuts a long text to fit maxLines and leaves emptyWidth pixels blank at the end of the last line.
 * setAutoText keeps the full string in autoText and calls fitText with the width inside the
 * padding, waiting for a post when the view has no width yet. fitText lays the text out with a
 * StaticLayout that uses the view's own paint and spacing, then shortens only the last allowed
 * line.
 */
package com.talnodex.yuelai.ui.view

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 简介文字控件：超出 maxLines 时截断并以“…”结尾，最后一行末尾留出 setEmptyWidth 给出的空白（放展开箭头）
 */
class AutoTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var emptyWidth = 0
    private var autoText: String = ""

    /** 最后一行末尾留空的宽度（px） */
    fun setEmptyWidth(width: Int) {
        emptyWidth = width
    }

    /** 设置文字，按当前宽度、maxLines 和留空宽度截断后显示 */
    fun setAutoText(content: String) {
        autoText = content
        if (width > 0) {
            text = fitText(width - paddingLeft - paddingRight)
        } else {
            // Not laid out yet: cut once the width is known.
            post { setText(fitText(width - paddingLeft - paddingRight)) }
        }
    }

    private fun fitText(availableWidth: Int): CharSequence {
        // Without a usable width or a finite maxLines the text is shown uncut. Int.MAX_VALUE is
        // what TextView reports when no line limit is set.
        if (availableWidth <= 0 || maxLines <= 0 || maxLines == Int.MAX_VALUE) return autoText
        val layout = StaticLayout(autoText, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
        val lastLine = maxLines - 1
        // All lines fit and the last one still leaves the empty width free: nothing to cut.
        if (layout.lineCount < maxLines ||
            (layout.lineCount == maxLines && layout.getLineWidth(lastLine) <= availableWidth - emptyWidth)
        ) {
            return autoText
        }
        val ellipsis = "…"
        val lineStart = layout.getLineStart(lastLine)
        var end = layout.getLineEnd(lastLine)
        val room = availableWidth - emptyWidth - paint.measureText(ellipsis)
        // Example: with availableWidth 300, emptyWidth 40 and an ellipsis 10 wide, room is 250.
        // Characters are dropped from the end of the last line until it measures at most 250.
        while (end > lineStart && paint.measureText(autoText, lineStart, end) > room) {
            end--
        }
        // Lines before lineStart are kept whole. A trailing newline is trimmed so the ellipsis
        // stays on the last line instead of starting a new one.
        return autoText.substring(0, end).trimEnd('\n') + ellipsis
    }
}
