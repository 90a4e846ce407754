/*
 * Lays out tag chips left to right and wraps to a new row when the next chip would pass the inner
 * width. setData replaces all children with new TextViews built from the tags. onMeasure and
 * onLayout walk the children with the same wrap rule and the same 10dp spacing, so the measured
 * height matches the rows placed. Each chip's click passes the chip view and its FlowTag to
 * whichever listener is set at that moment.
 */
package com.talnodex.yuelai.ui.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talnodex.yuelai.bean.FlowTag

/**
 * 流式标签控件：每个 FlowTag 一个圆角标签，一行放不下就换行，点击标签回调 onItemClickListener
 */
class FlowTagLiveList @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /** 标签点击回调 */
    interface onItemClickListener {
        fun onClick(v: View?, t: FlowTag?)
    }

    /** 当前显示的标签 */
    var mDataList: MutableList<FlowTag> = ArrayList()
    private var listener: onItemClickListener? = null
    private val spacing = dp(10f)

    fun setOnItemClickListener(listener: onItemClickListener) {
        this.listener = listener
    }

    /** 按数据重建全部标签 */
    fun setData(data: MutableList<FlowTag>) {
        // The data is copied, so later changes to the caller's list do not reach mDataList. The
        // chips are rebuilt only when setData is called again.
        mDataList = ArrayList(data)
        removeAllViews()
        for (tag in mDataList) {
            val tv = TextView(context)
            tv.text = tag.title
            tv.textSize = 13f
            tv.setTextColor(0xff666666.toInt())
            tv.setSingleLine()
            tv.setPadding(dp(12f), dp(5f), dp(12f), dp(5f))
            tv.background = GradientDrawable().apply {
                setColor(0xfff4f4f4.toInt())
                cornerRadius = dp(14f).toFloat()
            }
            // listener is read at click time, so a listener set after setData still receives
            // clicks.
            tv.setOnClickListener { listener?.onClick(it, tag) }
            addView(tv)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Measuring chips AT_MOST the inner width limits a long single-line chip to one row's
        // width.
        val childSpec = MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), MeasureSpec.AT_MOST)
        var x = 0
        var lineHeight = 0
        var height = 0
        var usedWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // The x > 0 check keeps the first chip of a row on that row even when it alone is
            // wider than maxWidth.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                // Example: maxWidth 300, spacing 10 and chips of 120 and 150 fill one row, with x
                // at 290 after spacing. A third chip of 40 would need 330, which is over 300, so
                // it starts a new row.
                height += lineHeight + spacing
                x = 0
                lineHeight = 0
            }
            x += child.measuredWidth
            // usedWidth leaves out the trailing spacing, so a wrap_content width fits the widest
            // row exactly.
            usedWidth = Math.max(usedWidth, x)
            x += spacing
            lineHeight = Math.max(lineHeight, child.measuredHeight)
        }
        // Rows are only closed when a wrap happens, so the last row's height is added here.
        height += lineHeight
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // This uses the laid-out width, which agrees with onMeasure when the view got the width it
        // asked for.
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                y += lineHeight + spacing
                x = 0
                lineHeight = 0
            }
            // Chips are top-aligned within a row; a shorter chip is not centred against a taller
            // one.
            child.layout(paddingLeft + x, y, paddingLeft + x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            lineHeight = Math.max(lineHeight, child.measuredHeight)
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
