/*
 * Drives the login screen. Tapping the round icon toggles agreement with the terms, and links open
 * the privacy and disclaimer pages, registration or password recovery. Submitting needs agreement
 * plus a non-empty phone and password, then logs in. A success carrying a non-empty token and a
 * non-zero uid stores them in `QUtils.user`, caches the user, starts the upload service, pings the
 * book and cartoon shelf handlers and requests the full profile. When the profile arrives it
 * replaces `QUtils.user` but keeps the saved token and uid, uploads local read history, and closes
 * the screen with `RESULT_OK`. Two text watchers restyle the submit button as the fields change.
 */
package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.services.UploadingCacheService
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils

class LoginActivity : BaseActivity() {

    /**
     * Agreement flag, which starts as agreed. The icon shows gray while it is false and blue while
     * it is true.
     */
    private var isCheck: Boolean = true

    /**
     * Link branches only fill in `intent` and `bundle`, and the shared tail below starts the
     * activity. The submit and icon branches leave `intent` null, so the tail does nothing for
     * them.
     */
    override fun click(v: View?, arg: Int) {

        var intent: Intent? = null
        var bundle: Bundle? = null
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.top_back -> {
                finish()
            }
            com.sjm.xiaodethird.R.id.tv_privacy -> {
                // Both web-page links pass a title and a type in a `Bundle`, which the tail
                // attaches under the extra key "data".
                bundle = Bundle()
                bundle.putString("title", "隐私条款")
                bundle.putString("type", "privacy")
                intent = Intent(mActivity, NewWebView::class.java)
            }
            com.sjm.xiaodethird.R.id.tv_liability -> {

                bundle = Bundle()
                bundle.putString("title", "免责声明")
                bundle.putString("type", "copyright")
                intent = Intent(mActivity, NewWebView::class.java)
            }
            com.sjm.xiaodethird.R.id.login_tv_register -> {
                intent = Intent(mActivity, RegisterActivity::class.java)
            }
            com.sjm.xiaodethird.R.id.login_tv_forget -> {
                intent = Intent(mActivity, ForgetPwdActivity::class.java)
            }
            com.sjm.xiaodethird.R.id.login_iv_circle -> {
                // Example: with `isCheck` true the tap shows the gray icon and sets the flag
                // false. The next tap shows blue and sets it back to true.
                if (isCheck) {
                    findViewById<ImageView>(R.id.login_iv_circle).setImageDrawable(
                        getDrawable(
                            R.drawable.icon_circle_gray_checked
                        )
                    )
                } else {
                    findViewById<ImageView>(R.id.login_iv_circle).setImageDrawable(
                        getDrawable(
                            R.drawable.icon_circle_blue_checked
                        )
                    )
                }
                isCheck = !isCheck

            }
            com.sjm.xiaodethird.R.id.login_tv_submit -> {
                // Login is refused while the terms are not agreed, whatever the button's current
                // colour.
                if (!isCheck){
                    Toast.makeText(mActivity, "请阅读并勾选同意隐私政策", Toast.LENGTH_SHORT).show()
                    return
                }
                val phone = findViewById<EditText>(R.id.login_et_phone).text.toString()
                val pwd = findViewById<EditText>(R.id.login_et_pwd).text.toString()

                // Only emptiness is checked here, and no phone format is validated before the
                // request.
                if (phone.isNotEmpty() && pwd.isNotEmpty()) {
                    login(phone, pwd)
                } else {
                    Toast.makeText(mActivity, "手机号/密码不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
        if (intent != null) {
            if (bundle != null) {
                intent.putExtra("data", bundle)
            }
            startActivity(intent)
        }
    }

    private fun login(phone: String, pwd: String) {
        val pMap = mutableMapOf<String, Any>()
        pMap["tel"] = phone
        pMap["pass"] = pwd
        RClient.getImpl(mActivity).login(pMap, object : ResponseCallBack<User> {
            override fun success(resultBean: User?) {
                ToastUtils.showMessage(mActivity, "登录成功")
                // The success toast appears before this check. A reply with an empty token or uid
                // 0 therefore still shows "success", but stores nothing and leaves the screen
                // open.
                if (resultBean!!.token.isNotEmpty() && resultBean.uid != 0) {
                    QUtils.user.uid = resultBean.uid
                    QUtils.user.token = resultBean.token
                    QUtils.user!!.vip = resultBean.vip
                    // token and uid are stored before getUserInfo runs, because its handler reads
                    // them back from QUtils.user.
                    CatchUtils.login(resultBean)
                    getUserInfo()
                    startService(Intent(mActivity,UploadingCacheService::class.java))

                    // Each shelf handler that is registered gets message 1000, and a missing key
                    // is simply skipped.
                    if (QUtils.handlers["shelf_book"] != null) {
                        QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
                    }

                    if (QUtils.handlers["shelf_cartoon"] != null) {
                        QUtils.handlers["shelf_cartoon"]!!.sendEmptyMessage(1000)
                    }
                }
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg!!)
            }
        })
    }

    private fun getUserInfo() {

        RClient.getImpl(mActivity).userInfo(mutableMapOf(), object :
            ResponseCallBack<User> {
            override fun success(resultBean: User?) {
                // Token and uid are saved first because the next line swaps in the profile object
                // wholesale. They are then copied back, so the profile's own values for them are
                // discarded.
                val token = QUtils.user.token
                val uid = QUtils.user.uid
                QUtils.user = resultBean!!
                QUtils.user.token = token
                QUtils.user.uid = uid
                QUtils.user.isLogin = true
                // The icon is looked up by the profile's `id`, not by the phone number typed on
                // this screen.
                QUtils.user.icon = CatchUtils.getIconFromTel(QUtils.user.id)
                // The user is cached a second time, now with the full profile, after the earlier
                // cache of the bare login result.
                CatchUtils.login(QUtils.user)
                updateReadHistory()
                // The result is set and the screen closed only on profile success. If the profile
                // call fails, the login data stays stored but the screen remains open.
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun fail(msg: String?) {

            }
        })
    }

    private fun updateReadHistory() {
        // Every row returned for the argument "1" is uploaded.
        val datas = SqlDataUtils.selectReadHistory("1")
        for (bean in datas) {
            // Each row gets its own request and map. A failure is only logged and does not stop
            // the loop or affect the other rows.
            val map = hashMapOf<String, Any>()
            map["type"] = "read"
            map["web_id"] = bean.web_id
            map["book_name"] = bean.name
            map["book_pic"] = bean.book_img
            map["chapter_url"] = bean.chapter_list_url
            map["chapter_name"] = bean.new_chapter
            // The local `chapter_index` and `page_index` are sent as `chapter_xid` and
            // `chapter_page`.
            map["chapter_xid"] = bean.chapter_index
            map["chapter_page"] = bean.page_index
            RClient.getImpl(mActivity, false).getBookAdd(map, object : ResponseCallBack<BookBean> {
                override fun success(resultBean: BookBean?) {
                    println("保存记录成功")
                }

                override fun fail(msg: String?) {
                    Logger.i("bookReadActivity", "保存异常：${msg}")
                }
            })
        }
    }

    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<TextView>(R.id.top_title).text = "用户登录"
        findViewById<ImageView>(R.id.login_iv_circle).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.login_tv_submit).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.login_tv_forget).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.login_tv_register).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_liability).setOnClickListener(MyClick())
        // The button starts in the inactive style, with gray background `color_f4`. The watchers
        // switch it once both fields have text.
        findViewById<TextView>(R.id.login_tv_submit).background =
            QUtils.getGradientDrawable(mActivity, 22, R.color.color_f4)


        // This watcher and the password watcher run the same test on both fields, so editing
        // either one refreshes the button. The styling is visual only, and `click` still does its
        // own emptiness check.
        findViewById<EditText>(R.id.login_et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Both fields non-empty gives `theme_color` with white text. Any empty field gives
                // `color_f4` with `color_99` text, and the corner value 22 is the same in every
                // case.
                if (findViewById<EditText>(R.id.login_et_phone).text.isNotEmpty() && findViewById<EditText>(
                        R.id.login_et_pwd
                    ).text.isNotEmpty()
                ) {
                    findViewById<TextView>(R.id.login_tv_submit).background =
                        QUtils.getGradientDrawable(mActivity, 22, R.color.theme_color)
                    findViewById<TextView>(R.id.login_tv_submit).setTextColor(getColor(R.color.white))
                } else {
                    findViewById<TextView>(R.id.login_tv_submit).background =
                        QUtils.getGradientDrawable(mActivity, 22, R.color.color_f4)
                    findViewById<TextView>(R.id.login_tv_submit).setTextColor(getColor(R.color.color_99))
                }
            }

        })

        // Mirrors the phone watcher, so clearing the password also drops the button back to the
        // inactive style.
        findViewById<EditText>(R.id.login_et_pwd).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (findViewById<EditText>(R.id.login_et_phone).text.isNotEmpty() && findViewById<EditText>(
                        R.id.login_et_pwd
                    ).text.isNotEmpty()
                ) {
                    findViewById<TextView>(R.id.login_tv_submit).background =
                        QUtils.getGradientDrawable(mActivity, 22, R.color.theme_color)
                    findViewById<TextView>(R.id.login_tv_submit).setTextColor(getColor(R.color.white))
                } else {
                    findViewById<TextView>(R.id.login_tv_submit).background =
                        QUtils.getGradientDrawable(mActivity, 22, R.color.color_f4)
                    findViewById<TextView>(R.id.login_tv_submit).setTextColor(getColor(R.color.color_99))
                }
            }

        })
    }
}
