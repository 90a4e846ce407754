/*
 * Lets a signed-in user change their password. It reads the old, new and confirmation fields,
 * checks them, and sends old and new to the server through RClient. On success, the returned token
 * replaces the one in QUtils.user, which is saved again through CatchUtils before the screen
 * closes. onCreate gives the title bar a white background with dark text and a return icon, and
 * routes back and submit taps through MyClick to click.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.sjm.xiaodethird.R

import java.util.LinkedHashMap

class ResetPwdActivity : BaseActivity() {
    override fun click(v: View?, arg: Int) {
        // v is forced non-null, so a null view throws here.
        when(v!!.id){
            R.id.top_back -> finish()
            R.id.resetPwd_tv_submit -> {
                val oldPass = findViewById<EditText>(com.talnodex.yuelai.R.id.resetPwd_et_oldPwd).text.toString()
                val newPass = findViewById<EditText>(com.talnodex.yuelai.R.id.resetPwd_et_newPwd).text.toString()
                val confirmPass = findViewById<EditText>(com.talnodex.yuelai.R.id.resetPwd_et_confirmPwd).text.toString()
                if (oldPass.isEmpty() || newPass.isEmpty() || confirmPass.isEmpty()){//检验是否非空
                    Toast.makeText(mActivity,"请填写密码",Toast.LENGTH_SHORT).show()
                    return
                }
                // Only new and confirm must match, and the old password is not compared with the
                // new one. Confirm is never sent.
                if (newPass != confirmPass){
                    Toast.makeText(mActivity,"两次输入的密码不同，请检查",Toast.LENGTH_SHORT).show()
                    return
                }
                changePwd(oldPass,newPass)
            }
        }
    }

    private fun changePwd(oldPass: String, newPass: String) {
        val map:MutableMap<String,Any> = LinkedHashMap()
        // Keys pass and newpass carry the old and new password, kept in that order by
        // LinkedHashMap.
        map["pass"] = oldPass
        map["newpass"] = newPass
        RClient.getImpl(mActivity).userPass(map,object : ResponseCallBack<User>{
            override fun success(resultBean: User?) {
                Toast.makeText(mActivity,"修改成功",Toast.LENGTH_SHORT).show()
                // resultBean is forced non-null, so a success reply without a user throws here.
                // The token is written into the shared user before CatchUtils.login saves it, so
                // the stored user holds the new token.
                QUtils.user.token = resultBean!!.token
                CatchUtils.login(QUtils.user)
                finish()
            }

            override fun fail(msg: String?) {
                // msg is forced non-null, so a null message throws instead of showing.
                Toast.makeText(mActivity,msg!!,Toast.LENGTH_SHORT).show()
            }

        })
    }

    override fun getStateView(): View? {
        return findViewById(com.talnodex.yuelai.R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.talnodex.yuelai.R.layout.reset_pwd_activity)
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_title).text = "重置密码"
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(com.talnodex.yuelai.R.id.resetPwd_tv_submit).setOnClickListener(MyClick())
        // The title bar gets a plain white background, so the title text and return icon below are
        // set dark to stay visible on it.
        findViewById<View>(com.talnodex.yuelai.R.id.resetPwd_title).background = QUtils.getGradientDrawable(mActivity,0,com.talnodex.yuelai.R.color.white)
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_title).setTextColor(getColor(com.talnodex.yuelai.R.color.black))
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_back).setCompoundDrawablesWithIntrinsicBounds(
            getDrawable(
                com.talnodex.yuelai.R.mipmap.icon_return
            ),null,null,null)
        findViewById<TextView>(com.talnodex.yuelai.R.id.resetPwd_tv_submit).background = QUtils.getGradientDrawable(mActivity,20,com.talnodex.yuelai.R.color.theme_color)

        StatusBarUtil.StatusBarLightMode(mActivity)
    }
}
