/*
 * Builds and shows popups over an Activity: an icon picker grid, two-button prompts, add-to-shelf
 * and confirm popups, a message popup, a rule list, and one AlertDialog. Each PopupWindow method
 * follows the same order: pass 0.7f to QUtils.setBackgroundAlpha, inflate a layout, fill texts and
 * backgrounds, and wire buttons that dismiss the window and report an index through OnClick. It
 * then sets a dismiss listener that passes 1f back, sets size, focus, a transparent background and
 * animation, and shows the window on the decor view. The alpha lives on the activity, so every
 * popup depends on its dismiss listener to undo the 0.7f set at its start. Only confirmOperation
 * uses AlertDialog, and it never touches the alpha.
 */
package com.talnodex.yuelai.ui.view

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.other.GridForeDecoration
import com.talnodex.yuelai.other.SpaceItemDecoration
import com.talnodex.yuelai.ui.adapter.CheckRuleAdapter
import com.talnodex.yuelai.ui.adapter.IconAdapter
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenSizeUtils
import com.talnodex.yuelai.utils.ScreenUtils

class GetDialog {
    /**
     * Callback for the caller: gets the tapped grid position in iconChangeDialog, or a button
     * index, 0 or 1, in the prompt popups.
     */
    fun interface OnClick {
        fun click(position: Int)
    }
    companion object {
        /**
         * Passes 1f back to QUtils.setBackgroundAlpha when its popup closes, reversing the 0.7f
         * set on open; titleMessageWindow, showMessage and checkRule use it.
         */
        class MyOnDismissListener(private val activity: Activity) : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                QUtils.setBackgroundAlpha(1f, activity)
            }
        }
        /**
         * Same body as MyOnDismissListener; iconChangeDialog, titleMessageTwoDialog,
         * addShelfWindow and commonConfirmPop attach this one instead.
         */
        class MyDismiss(private var activity: Activity) : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                QUtils.setBackgroundAlpha(1f, activity)
            }
        }

        /**
         * 图片选择
         */
        fun iconChangeDialog(activity: Activity, choose: OnClick) {
            // Alpha is set before the view exists; if inflation throws here, no dismiss listener
            // is attached yet and nothing passes 1f back.
            QUtils.setBackgroundAlpha(0.7f, activity)
            val popView = LayoutInflater.from(activity).inflate(R.layout.icon_dialog, null)
            val popupWindow = PopupWindow(popView)
            val root = popView.findViewById<ConstraintLayout>(R.id.dialogIcon_root)
            val rv = popView.findViewById<RecyclerView>(R.id.dialogIcon_rv)
            val drawable = GradientDrawable()
            drawable.setColor(ResourcesCompat.getColor(activity.resources, R.color.white, null))
            val px = QUtils.dip2px(activity, 10f).toFloat()
            // GradientDrawable reads corner radii as x/y pairs in the order top-left, top-right,
            // bottom-right, bottom-left, so only the two top corners get the 10dp rounding.
            drawable.cornerRadii = floatArrayOf(px, px, px, px, 0f, 0f, 0f, 0f)
            root.background = drawable
            // Four icons per row; the adapter decides how many items there are.
            rv.layoutManager = GridLayoutManager(activity, 4)
            rv.addItemDecoration(GridForeDecoration(0, QUtils.dip2px(activity, 10f), false))
            rv.adapter = IconAdapter(activity, object : OnRecyclerViewClickListener {
                // The chosen position goes to the caller first, and only then is the window
                // dismissed, which fires MyDismiss.
                override fun click(position: Int) {
                    choose.click(position)
                    popupWindow.dismiss()
                }
            })
            popupWindow.setOnDismissListener(MyDismiss(activity))
            // Focusable lets the popup take key input such as back, which dismisses it through the
            // same listener as a button tap.
            popupWindow.isFocusable = true
            popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.animationStyle = R.style.sign_pop_anim
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Full-width sheet anchored to the bottom edge of the decor view, with the given x/y
            // offsets.
            popupWindow.showAtLocation(activity.window.decorView, Gravity.BOTTOM, -1, -2)
        }

        /**
         * 提示
         */
        fun titleMessageTwoDialog(
            activity: Activity,
            title: String,
            message: String,
            t1: String,
            t2: String,
            onClick: OnClick
        ) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val popView = LayoutInflater.from(activity).inflate(R.layout.title_two_dialog, null)
            val window = PopupWindow(popView)
            val root = popView.findViewById<ConstraintLayout>(R.id.titleTwo_root)
            val tvTitle = popView.findViewById<TextView>(R.id.titleTwo_tv_title)
            val tvMessage = popView.findViewById<TextView>(R.id.titleTwo_tv_message)
            val tv1 = popView.findViewById<TextView>(R.id.titleTwo_tv_t1)
            val tv2 = popView.findViewById<TextView>(R.id.titleTwo_tv_t2)
            tvTitle.text = title
            tvMessage.text = message
            tv1.text = t1
            tv2.text = t2
            val drawable = GradientDrawable()
            drawable.setColor(ResourcesCompat.getColor(activity.resources, R.color.white, null))
            drawable.cornerRadius = QUtils.dip2px(activity, 10f).toFloat()
            root.background = drawable
            // The first button reports 0 and the second reports 1, each before the dismiss, so the
            // alpha is still 0.7 while the callback runs.
            tv1.setOnClickListener {
                onClick.click(0)
                window.dismiss()
            }
            tv2.setOnClickListener {
                onClick.click(1)
                window.dismiss()
            }
            window.setOnDismissListener(MyDismiss(activity))
            window.isFocusable = true
            // Width is 80% of ScreenUtils.dmWidth; with 1080 that is 864 pixels, truncated by
            // toInt.
            window.width = (ScreenUtils.dmWidth * 0.8f).toInt()
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.animationStyle = R.style.sign_pop_anim
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -2)
        }

        /**
         * 添加至书架提示
         */
        fun addShelfWindow(activity: Activity, pic: String, onclick: OnClick) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val popView = LayoutInflater.from(activity).inflate(R.layout.dialog_add_shelf, null)
            val window = PopupWindow(popView)
            val root = popView.findViewById<LinearLayout>(R.id.dialogShelf_layout_root)
            val tvCancel = popView.findViewById<TextView>(R.id.dialogShelf_tv_cancel)
            val tvSubmit = popView.findViewById<TextView>(R.id.dialogShelf_tv_addShelf)
            val iv = popView.findViewById<ImageView>(R.id.dialogShelf_iv_icon)
            root.background = QUtils.getGradientDrawable(activity, 10, R.color.white)
            val layoutParams = iv.layoutParams
            // Cover size comes from screen width: at 1080, width 0.21 gives 226 and height 1.32 ×
            // 226 gives 298 after truncation.
            layoutParams.width = (ScreenUtils.dmWidth * 0.21f).toInt()
            layoutParams.height = (layoutParams.width * 1.32f).toInt()
            QUtils.loadImage(
                iv,
                pic,
                GlideRoundedCornersTransform(
                    activity,
                    4f,
                    GlideRoundedCornersTransform.CornerType.RIGHT
                )
            )
            iv.visibility = View.GONE

            tvCancel.background =
                QUtils.getGradientDrawable(activity, 17, R.color.white, 1, R.color.search_all_ranking4)
            tvSubmit.background = QUtils.getGradientDrawable(activity, 17, R.color.theme_color)
            // Unlike titleMessageTwoDialog, this dismisses first, so MyDismiss has already passed
            // 1f when the caller receives 0 (cancel) or 1 (add).
            tvCancel.setOnClickListener {
                window.dismiss()
                onclick.click(0)
            }
            tvSubmit.setOnClickListener {
                window.dismiss()
                onclick.click(1)
            }
            window.setOnDismissListener(MyDismiss(activity))
            // Width is screen width less 76dp, leaving 38dp per side when centered.
            window.width = ScreenUtils.dmWidth - QUtils.dip2px(activity, 76f)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -1)
        }

        /**
         * 通用确认弹窗
         */
        fun commonConfirmPop(activity: Activity, title: String, textHint: String, onclick: OnClick) {
            // Same button order as addShelfWindow: dismiss first, then report 0 for cancel and 1
            // for confirm.
            QUtils.setBackgroundAlpha(0.7f, activity)
            val popView = LayoutInflater.from(activity).inflate(R.layout.dialog_common_confirm, null)
            val window = PopupWindow(popView)
            val root = popView.findViewById<LinearLayout>(R.id.dialogShelf_layout_root)
            val tvCancel = popView.findViewById<TextView>(R.id.dialog_cancel)
            val tvSubmit = popView.findViewById<TextView>(R.id.dialog_confirm)
            val tvTitle = popView.findViewById<TextView>(R.id.tv_title)
            val tvHint = popView.findViewById<TextView>(R.id.tv_hint)
            val layout = popView.findViewById<RelativeLayout>(R.id.layout)
            root.background = QUtils.getGradientDrawable(activity, 10, R.color.white)
            tvTitle.text = title
            tvHint.text = textHint

            tvCancel.background =
                QUtils.getGradientDrawable(activity, 17, R.color.white, 1, R.color.search_all_ranking4)
            tvSubmit.background = QUtils.getGradientDrawable(activity, 17, R.color.theme_color)
            tvCancel.setOnClickListener {
                window.dismiss()
                onclick.click(0)
            }
            tvSubmit.setOnClickListener {
                window.dismiss()
                onclick.click(1)
            }
            // 拦截背景点击
            layout.setOnClickListener { _ -> }
            window.setOnDismissListener(MyDismiss(activity))
            // The window covers the whole screen and is not focusable. Key input such as back goes
            // to the activity instead, so the two buttons are the only paths inside this code that
            // close it.
            window.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.isFocusable = false
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -1)
        }

        /**
         * The operation flag picks which button reports: when false only submit calls click with
         * 0, and when true only cancel does. The other button just dismisses. Both are silent when
         * click is null.
         */
        fun titleMessageWindow(
            activity: Activity, title: String?, message: String?, btNames: Array<String>?,
            click: OnClick?, operation: Boolean
        ) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val popView = LayoutInflater.from(activity).inflate(R.layout.dialog_title_message, null)
            val window = PopupWindow(popView)
            val tvTitle = popView.findViewById<TextView>(R.id.dialogTitle_title)
            val tvMessage = popView.findViewById<TextView>(R.id.dialogTitle_message)
            val submit = popView.findViewById<TextView>(R.id.dialogTitle_submit)
            val cancel = popView.findViewById<TextView>(R.id.dialogTitle_cancel)
            val root = popView.findViewById<LinearLayout>(R.id.dialogTitle_layout_root)
            root.background = QUtils.getGradientDrawable(activity, 10, R.color.white)
            tvTitle.text = title
            tvMessage.text = message
            // When btNames is null, the button labels keep whatever the layout defines; otherwise
            // element 0 labels submit and element 1 labels cancel.
            if (btNames != null) {
                submit.text = btNames[0]
                cancel.text = btNames[1]
            }
            cancel.background =
                QUtils.getGradientDrawable(activity, 17, R.color.white, 1, R.color.search_all_ranking4)
            submit.background = QUtils.getGradientDrawable(activity, 17, R.color.theme_color)
            submit.setOnClickListener {
                window.dismiss()
                if (!operation) click?.click(0)
            }
            cancel.setOnClickListener {
                window.dismiss()
                if (operation) click?.click(0)
            }
            // Uses MyOnDismissListener rather than MyDismiss; both pass 1f, so the choice does not
            // change behaviour.
            window.setOnDismissListener(MyOnDismissListener(activity))
            // Width comes from ScreenSizeUtils here instead of ScreenUtils.dmWidth, again less
            // 76dp.
            window.width = ScreenSizeUtils.getInstance(activity).screenWidth - QUtils.dip2px(activity, 76f)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -1)
        }

        /**
         * 操作确认
         */
        fun confirmOperation(activity: Activity?, title: String, message: String?, click: OnClick) {
            // A null activity shows nothing and never calls click.
            if (activity == null) return
            val builder = AlertDialog.Builder(activity)
            // An empty title skips setTitle, so the dialog shows only the message.
            if (title.isNotEmpty()) builder.setTitle(title)
            builder.setMessage(message)
            // The negative button only dismisses and never reaches click; the caller learns of
            // cancel only by the absence of a callback.
            builder.setNegativeButton(activity.resources.getString(R.string.splashactivity_cancle),
                DialogInterface.OnClickListener { di, i ->
                    di.dismiss()
                })
            // The positive button always reports 0, and the dialog then closes through the
            // AlertDialog's own button handling.
            builder.setPositiveButton(activity.resources.getString(R.string.public_sure),
                {di, i->click.click(0)})
            builder.create()
            val dialog = builder.create()
            dialog.show()
        }

        fun showMessage(activity: Activity, message: String?) {
            // Unlike the other popups, this one has no buttons: no OnClick is taken, and the
            // window closes only through focus handling such as back.
            QUtils.setBackgroundAlpha(0.7f, activity)
            val popView = LayoutInflater.from(activity).inflate(R.layout.dialog_show_message, null)
            val window = PopupWindow(popView)
            val tvMessage = popView.findViewById<TextView>(R.id.dialogShow_message)
            // The rounded white background sits on the message TextView itself, so the text view
            // is the visible card.
            tvMessage.background = QUtils.getGradientDrawable(activity, 8, R.color.white)
            tvMessage.text = message
            window.setOnDismissListener(MyOnDismissListener(activity))
            // Screen width less 90dp, slightly narrower than the 76dp-margin prompts.
            window.width = ScreenSizeUtils.getInstance(activity).screenWidth - QUtils.dip2px(activity, 90f)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.animationStyle = R.style.sign_pop_anim
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -2)
        }

        fun checkRule(activity: Activity, ruleList: MutableList<String>, title: String, type: Int) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val popView = LayoutInflater.from(activity).inflate(R.layout.diaolog_check_rule, null)
            val window = PopupWindow(popView)
            val rv = popView.findViewById<RecyclerView>(R.id.dialogRule_rv)
            val tvTitle = popView.findViewById<TextView>(R.id.dialogRule_tv_title)
            val tvTip = popView.findViewById<TextView>(R.id.dialogRule_tv_tip)
            val tvCheck = popView.findViewById<TextView>(R.id.dialogRule_tv_submit)
            val root = popView.findViewById<LinearLayout>(R.id.dialogRule_layout_root)
            // Only type 2 reveals the tip; any other value leaves it in the layout's default
            // visibility.
            if (type == 2) tvTip.visibility = View.VISIBLE
            // The submit view is always made visible, and its only action is closing the popup; no
            // result goes back to the caller.
            tvCheck.visibility = View.VISIBLE
            tvCheck.background = QUtils.getGradientDrawable(activity, 22, R.color.theme_color)
            tvCheck.setOnClickListener { window.dismiss() }
            tvTitle.text = title
            tvTitle.background = QUtils.getGradientDrawable(activity, 8, R.color.theme_color)
            root.background = QUtils.getGradientDrawable(activity, 8, R.color.white)
            val manager = LinearLayoutManager(activity)
            manager.orientation = LinearLayoutManager.VERTICAL
            // The adapter gets the caller's ruleList itself, so later changes to that list reach
            // the adapter too.
            val adapter = CheckRuleAdapter(activity, ruleList)
            // Adds 10dp spacing between rule rows via SpaceItemDecoration; the other two arguments
            // are zero.
            rv.addItemDecoration(SpaceItemDecoration(0, QUtils.dip2px(activity, 10f), 0))
            rv.layoutManager = manager
            rv.adapter = adapter
            // Sizing matches showMessage: width less 90dp, height wrapping the list and title.
            window.setOnDismissListener(MyOnDismissListener(activity))
            window.width = ScreenSizeUtils.getInstance(activity).screenWidth - QUtils.dip2px(activity, 90f)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.animationStyle = R.style.sign_pop_anim
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -2)
        }
    }
}
