/*
 * Collects a feedback text, posts it through RClient.addFeedback and closes on success. onCreate
 * sends three clicks (back, the top-right text and submit) through MyClick to one click method.
 * The submit branch trims the input and calls addFeedback only when something is left. What
 * happens after a successful post is decided inside the async callback. setResult runs first, and
 * a null callingActivity tells the screen it was opened with a plain startActivity rather than for
 * a result.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.FeedbackBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils

/**
 * 填写并提交意见反馈（feedback/add），空内容只提示不提交；"我的反馈"打开反馈列表。
 * 提交成功返回 RESULT_OK；未以结果方式打开（来自"我的"页）时接着打开反馈列表。
 */
class FeedbackEditActivity : BaseActivity() {

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_edit)
        findViewById<TextView>(R.id.top_title).text = "意见反馈"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_right1_text).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.feedback_tv_submit).setOnClickListener(MyClick())
        StatusBarUtil.setStatusTextColor(true, this)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.top_right1_text -> startActivity(Intent(mActivity, OpinionFeedbackActivity::class.java))
            R.id.feedback_tv_submit -> {
                // Because of the trim, input made only of spaces or newlines counts as empty and
                // gets the prompt below.
                val text = findViewById<EditText>(R.id.feedback_et_text).text.toString().trim()
                if (text.isEmpty()) {
                    ToastUtils.showMessage(mActivity, "请输入反馈内容")
                    return
                }
                addFeedback(text)
            }
        }
    }

    private fun addFeedback(text: String) {
        // The request body holds one entry, the trimmed text under the key "text".
        val map = LinkedHashMap<String, Any>()
        map["text"] = text
        RClient.getImpl(mActivity).addFeedback(map, object : ResponseCallBack<FeedbackBean> {
            override fun success(resultBean: FeedbackBean?) {
                // The result is set before finish so a caller waiting on onActivityResult gets
                // RESULT_OK. The fail branch never sets a result or closes, so a failed submit
                // leaves the screen open with the text still typed.
                setResult(RESULT_OK)
                // callingActivity is non-null only when this screen was started for a result. In
                // that case the caller handles the success, and no toast or list screen is shown
                // here.
                if (callingActivity == null) {
                    ToastUtils.showMessage(mActivity, "提交反馈成功！")
                    startActivity(Intent(mActivity, OpinionFeedbackActivity::class.java))
                }
                finish()
            }

            override fun fail(msg: String?) {
                // A null message from the callback falls back to a generic failure text.
                ToastUtils.showMessage(mActivity, msg ?: "提交失败")
            }
        })
    }
}
