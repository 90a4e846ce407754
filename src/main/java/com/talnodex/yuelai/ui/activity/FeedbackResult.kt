/*
 * Shows one feedback entry and its reply, fetched by the id passed in the "fid" extra, and offers
 * a way to submit further feedback. onCreate sets up the views and click handlers, then requests
 * feedbackShow. On success it fills the question and reply labels. The continue row opens
 * FeedbackEditActivity, and when that screen returns RESULT_OK this one also finishes with
 * RESULT_OK.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.FeedbackBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity

class FeedbackResult : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_result_activity)
        findViewById<TextView>(R.id.top_title).text = "我的反馈"
        initView()
        // The "fid" extra is required: the non-null assertion throws if the starting intent does
        // not carry it.
        val fid = intent.getStringExtra("fid")!!
        initData(fid)
    }

    private fun initData(fid:String){
        val map = LinkedHashMap<String,Any>()
        // The request parameters carry only the feedback id, under the key "id".
        map["id"] = fid
        RClient.getImpl(mActivity,false).feedbackShow(map,object:ResponseCallBack<FeedbackBean>{
            override fun success(resultBean: FeedbackBean?) {
                // Both labels come from the same response, and a null result throws at the
                // assertion here.
                findViewById<TextView>(R.id.tv_user).text = "问题： "+resultBean!!.text
                findViewById<TextView>(R.id.tv_reply).text = "回复： "+resultBean.reply_text
            }

            override fun fail(msg: String?) {
            }

        })
    }

    private fun initView(){
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<RelativeLayout>(R.id.continue_layout).setOnClickListener(MyClick())
    }

    /**
     * Both listeners set in initView route here through MyClick, so the two cases are told apart
     * by view id.
     */
    override fun click(v: View?,arg:Int) {
        when(v!!.id){
            com.sjm.xiaodethird.R.id.top_back->finish()
            com.sjm.xiaodethird.R.id.continue_layout ->startActivityForResult(Intent(mActivity,FeedbackEditActivity::class.java),100)
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Only resultCode is checked, not requestCode 100, so any child returning RESULT_OK closes
     * this screen with RESULT_OK as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(resultCode){
            RESULT_OK->{
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
