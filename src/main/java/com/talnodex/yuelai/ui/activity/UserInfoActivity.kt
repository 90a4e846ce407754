/*
 * Shows and edits the current user held in the shared QUtils.user object. onCreate copies the
 * phone and email from QUtils.user into the views and draws the avatar, then click dispatches the
 * avatar, email, password and logout actions. Each action that changes QUtils.user also calls
 * setResult(RESULT_OK), so any single change is enough for the caller to see OK when the screen
 * closes. The email change is the only action sent through RClient; the avatar choice is stored
 * through CatchUtils.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils

/**
 * 个人信息：显示手机号、邮箱和头像；可选择头像（按用户 id 存于本地）、修改邮箱（user/email）、
 * 进入修改密码和退出登录。有改动时返回 RESULT_OK，"我的"页据此刷新。
 */
class UserInfoActivity : BaseActivity() {

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        findViewById<TextView>(R.id.top_title).text = "个人信息"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<View>(R.id.userInfo_layout_icon).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_email_submit).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_pwd).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.userInfo_tv_logout).setOnClickListener(MyClick())
        StatusBarUtil.setStatusTextColor(true, this)
        // The fields are filled once here, so later changes to QUtils.user made elsewhere do not
        // show until the activity is recreated.
        findViewById<TextView>(R.id.userInfo_tv_tel).text = QUtils.user.tel
        findViewById<EditText>(R.id.userInfo_et_email).setText(QUtils.user.email)
        showIcon()
    }

    private fun showIcon() {
        // QUtils.user.icon is an index that User.getIconFromPosition turns into an image, which
        // CircleCrop then crops to a circle.
        QUtils.loadImage(findViewById<ImageView>(R.id.userInfo_iv_icon), User.getIconFromPosition(QUtils.user.icon), CircleCrop())
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.userInfo_layout_icon -> GetDialog.iconChangeDialog(mActivity, object : GetDialog.OnClick {
                override fun click(position: Int) {
                    // The chosen position is saved under QUtils.user.id and also copied into
                    // QUtils.user, so the showIcon call below reads the new value.
                    CatchUtils.setIconFromTel(QUtils.user.id, position)
                    QUtils.user.icon = position
                    showIcon()
                    setResult(RESULT_OK)
                }
            })
            R.id.userInfo_tv_email_submit -> {
                val email = findViewById<EditText>(R.id.userInfo_et_email).text.toString().trim()
                // Only emptiness is checked after trimming; no format check happens before the
                // request.
                if (email.isEmpty()) {
                    ToastUtils.showMessage(mActivity, "请输入邮箱")
                    return
                }
                updateEmail(email)
            }
            R.id.userInfo_tv_pwd -> startActivity(Intent(mActivity, ResetPwdActivity::class.java))
            R.id.userInfo_tv_logout -> GetDialog.titleMessageWindow(mActivity, "退出登录", "确认退出当前账号吗？", null,
                object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        // After CatchUtils clears the stored login, QUtils.user is replaced with a
                        // new User, so later reads of tel, email or icon no longer return the old
                        // account's values.
                        CatchUtils.logout()
                        QUtils.user = User()
                        setResult(RESULT_OK)
                        finish()
                    }
                }, false)
        }
    }

    private fun updateEmail(email: String) {
        val map = LinkedHashMap<String, Any>()
        map["email"] = email
        RClient.getImpl(mActivity).updateEmail(map, object : ResponseCallBack<User> {
            override fun success(resultBean: User?) {
                // The in-memory user takes the typed email only after the server accepts it.
                // resultBean is not read, so nothing the server returns is copied back.
                QUtils.user.email = email
                ToastUtils.showMessage(mActivity, "修改成功")
                setResult(RESULT_OK)
            }

            override fun fail(msg: String?) {
                // A null message falls back to a generic failure text, and the email field keeps
                // what was typed.
                ToastUtils.showMessage(mActivity, msg ?: "修改失败")
            }
        })
    }
}
