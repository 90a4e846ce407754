/*
 * Collects phone, password, confirmation and email, checks them and sends them to the server as a
 * registration request. One shared TextWatcher on all four fields recolors the submit button after
 * every edit, so the button looks active only while every field has text. Back and submit taps
 * reach click through MyClick. Submit repeats the empty check, then checks phone length and
 * password match before sendRegister builds the request map and calls RClient. A successful reply
 * closes the screen; a failure shows the server's message.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.QUtils

import java.util.LinkedHashMap

class RegisterActivity : BaseActivity() {

    /**
     * Reads all four fields on each change, not only the edited one, because the button's look
     * depends on every field together.
     */
    var textChange: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val phone = findViewById<EditText>(R.id.register_et_phone).text
            val pwd = findViewById<EditText>(R.id.register_et_pwd).text
            val confirm = findViewById<EditText>(R.id.register_et_confirm).text
            val email = findViewById<EditText>(R.id.register_et_email).text
            // Only non-empty is tested here. Length and match rules are left to click, so the
            // button can look ready while the input would still be refused.
            if (phone.isNotEmpty() && pwd.isNotEmpty() && confirm.isNotEmpty() && email.isNotEmpty()) {
                // Theme color with white text marks the button as ready.
                findViewById<TextView>(R.id.register_tv_submit).background = QUtils.getGradientDrawable(mActivity,22,R.color.theme_color)
                findViewById<TextView>(R.id.register_tv_submit).setTextColor(getColor(R.color.white))
            }else{
                // Otherwise the grey style, the same one onCreate sets before any typing.
                findViewById<TextView>(R.id.register_tv_submit).background = QUtils.getGradientDrawable(mActivity,22,R.color.color_f4)
                findViewById<TextView>(R.id.register_tv_submit).setTextColor(getColor(R.color.color_99))
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        findViewById<TextView>(R.id.top_title).text = "注册"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.register_tv_submit).setOnClickListener(MyClick())
        // Starts grey because every field is empty and the watcher has not run yet.
        findViewById<TextView>(R.id.register_tv_submit).background = QUtils.getGradientDrawable(mActivity,22,R.color.color_f4)

        findViewById<EditText>(R.id.register_et_phone).addTextChangedListener(textChange)
        findViewById<EditText>(R.id.register_et_pwd).addTextChangedListener(textChange)
        findViewById<EditText>(R.id.register_et_confirm).addTextChangedListener(textChange)
        findViewById<EditText>(R.id.register_et_email).addTextChangedListener(textChange)
    }

    override fun click(v: View?, arg: Int) {
        // v is forced non-null, so a null view throws here.
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.top_back -> finish()
            com.sjm.xiaodethird.R.id.register_tv_submit -> {
                val phone = findViewById<EditText>(R.id.register_et_phone).text.toString()
                val pwd = findViewById<EditText>(R.id.register_et_pwd).text.toString()
                val confirm = findViewById<EditText>(R.id.register_et_confirm).text.toString()
                val email = findViewById<EditText>(R.id.register_et_email).text.toString()
                // Checks run in order and stop at the first failure: empty fields, then phone
                // length, then password match. For example, a 10-character phone with matching
                // passwords still fails on length.
                if (phone.isEmpty() || pwd.isEmpty() || confirm.isEmpty() || email.isEmpty()) {
                    Toast.makeText(mActivity, "内容不能为空", Toast.LENGTH_SHORT).show()
                    return
                } else if (phone.length != 11) {
                    Toast.makeText(mActivity, "手机号格式不对", Toast.LENGTH_SHORT).show()
                    return
                }else if (pwd != confirm){
                    Toast.makeText(mActivity, "两次输入的密码不同", Toast.LENGTH_SHORT).show()
                    return
                }else{
                    sendRegister(phone,pwd,email)
                }
            }
        }
    }

    private fun sendRegister(phone: String, pwd: String, email: String) {
        // LinkedHashMap keeps the insertion order tel, pass, email. The confirmation is not sent;
        // it serves only the match check.
        val map: MutableMap<String,Any> = LinkedHashMap()
        map["tel"] = phone
        map["pass"] = pwd
        map["email"] = email
        RClient.getImpl(mActivity).userRegister(map,object : ResponseCallBack<User>{
            override fun success(resultBean: User?) {
                // The screen closes only on success, so after a failure the user stays and can
                // edit the fields.
                Toast.makeText(mActivity,"成功",Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun fail(msg: String?) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
