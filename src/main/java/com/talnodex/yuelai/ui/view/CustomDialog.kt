/*
 * A borderless loading dialog whose whole view is built in code. onCreate asks for no title before
 * super.onCreate, makes the window transparent with no dim, and centres a rounded translucent
 * panel. The panel holds a DanceProgressView and an optional text line. onStart and onStop tie the
 * animation to the dialog, so it runs from show until the dialog stops.
 */
package com.talnodex.yuelai.ui.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.utils.QUtils

/**
 * 加载提示框：跳动的加载动画，下方可带一行提示文字
 */
class CustomDialog(context: Context, private val text: String = "") :
    Dialog(context, R.style.Dialog_FullScreen) {

    private lateinit var progressView: DanceProgressView

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must come before any content is set, so it runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0f)
        // Touching outside the panel does not close the dialog; back-key behaviour stays at the
        // Dialog default.
        setCanceledOnTouchOutside(false)

        val padding = QUtils.dip2px(context, 16f)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(padding, padding, padding, padding)
        layout.background = GradientDrawable().apply {
            // 0x99000000 is black with alpha 0x99, roughly 60 percent opaque.
            setColor(0x99000000.toInt())
            cornerRadius = QUtils.dip2px(context, 8f).toFloat()
        }
        progressView = DanceProgressView(context)
        layout.addView(progressView)
        // An empty text adds no label, so the panel holds only the animation.
        if (text != "") {
            val textView = TextView(context)
            textView.text = text
            textView.setTextColor(Color.WHITE)
            textView.textSize = 14f
            textView.setPadding(0, QUtils.dip2px(context, 10f), 0, 0)
            layout.addView(textView)
        }
        // The panel keeps its own size and sits in the middle of the full-screen window.
        val root = LinearLayout(context)
        root.gravity = Gravity.CENTER
        root.addView(layout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        setContentView(root)
    }

    override fun onStart() {
        super.onStart()
        progressView.start()
    }

    override fun onStop() {
        // Cancelling drops the animator reference, so the next onStart builds a new animator.
        progressView.cancel()
        super.onStop()
    }
}
