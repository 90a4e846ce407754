/*
 * Opens a reward-video screen that reads an ad id and an int type from the intent. If no ad id is
 * given, it shows a message and closes at once.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View

import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.ToastUtils

class RewardVideoActivity : BaseActivity() {

    /**
     * Type from the intent, 0 when the "type" extra is absent.
     */
    private var mType = 0
    //是否加载成功
    private var adLoaded: Boolean = false



    override fun click(v: View?, arg: Int) {

    }

    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_video)
        val codeId: String? = intent.getStringExtra("adId")
        mType = intent.getIntExtra("type", 0)
        // finish only asks for the screen to close, so onCreate still returns normally. No other
        // step follows it here.
        if (codeId == null) {
            ToastUtils.showMessage(mActivity,"视频异常")
            finish()
        }
    }

}
