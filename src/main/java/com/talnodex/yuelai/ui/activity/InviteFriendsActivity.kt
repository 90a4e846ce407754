/*
 * Loads the user's invite data from the server once the layout is set, showing an invite count and
 * an end-date text and keeping the returned rule text for later. The `click` method handles three
 * taps. Back closes the screen. The rule label opens a dialog with whatever rule text has been
 * kept so far. The invite button either asks for phone-state permission or, once it is granted,
 * stores the device id and shares the configured text and link.
 */
package com.talnodex.yuelai.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.InviteFriendBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ShareUtil

class InviteFriendsActivity : BaseActivity() {

    /**
     * Starts as an empty bean and is replaced only when the share request succeeds, so it holds
     * server data only after a successful load.
     */
    private var mData = InviteFriendBean()
    /**
     * Rule lines handed to the rule dialog. They are filled only by a successful load, so a tap on
     * the rule label before that, or after a failed load, passes an empty list.
     */
    private var mList = mutableListOf<String>()

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invite_friends_activity)
        initView()
        // Runs after `setContentView`, because the success callback looks up views inside this
        // layout.
        initData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = "邀请好友"
        FontUtils.setTextBold(findViewById<TextView>(R.id.bt_invite))
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.bt_invite).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_rule).setOnClickListener(MyClick())
    }

    private fun initData() {

        RClient.getImpl(mActivity, false).getUserShare(mutableMapOf(),
            object : ResponseCallBack<InviteFriendBean> {
                override fun success(resultBean: InviteFriendBean?) {
                    mData = resultBean!!
                    findViewById<TextView>(R.id.tv_invite_number).text = "${mData.nums}"
                    findViewById<TextView>(R.id.tv_end_data).text = mData.adtime
                    // Appends one entry per success. `initData` is called only from `onCreate`, so
                    // the list normally holds a single text.
                    mList.add(mData.text)
                }

                // Failure is ignored, so the count and date views keep whatever the layout shows
                // by default.
                override fun fail(msg: String?) {

                }
            })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.top_back -> {
                finish()
            }
            com.sjm.xiaodethird.R.id.tv_rule -> {
                GetDialog.checkRule(mActivity, mList, "活动规则", 1)
            }
            com.sjm.xiaodethird.R.id.bt_invite -> {
                // Without the permission this tap only asks for it and shares nothing. The user
                // has to tap again after granting before anything is shared.
                if (ActivityCompat.checkSelfPermission(
                            mActivity,
                            Manifest.permission.READ_PHONE_STATE
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                   val permissions = arrayOf(
                           Manifest.permission.READ_PHONE_STATE

                   )
                        ActivityCompat.requestPermissions(this, permissions, 123)
                } else {
                    // The device id is written to `RequestBean` before sharing, on every tap where
                    // the permission is already granted.
                    RequestBean.deviceId =  QUtils.getIMEI(mActivity)
                    // When `initBean` is null nothing is shared and the tap has no visible effect.
                    QUtils.initBean?.let { ShareUtil.shareText(mActivity, it.shareText, it.shareUrl) }
                }
            }
        }
    }

}
