/*
 * Runs the forgot-password screen in one of two modes held in code_state. Mode 1 requests an email
 * verification code and must keep the returned key; mode 2 skips that step. All clicks go through
 * click(). The top-right text flips the mode. The get-code button calls getEmailCode, whose
 * success stores key and starts a 30-second countdown that locks the button. The submit button
 * validates input before sendChangeMessage posts the reset. In mode 1 the calls must happen in
 * order: submit is refused until a code request has succeeded and set key.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.EmailKeyDataBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forget.*

class ForgetPwdActivity : BaseActivity() {

    // Only the values 1 and 2 are ever assigned, and the value is also sent as the "type" field of
    // the reset request.
    private var code_state = 1 //找回密码方式：1 时需要邮箱验证码的key，2 不需要

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)
        top_title.text = "忘记密码"
        top_right1_text.visibility = View.VISIBLE
        top_right1_text.setOnClickListener(MyClick(0))
        top_back.setOnClickListener(MyClick())
        forgetPwd_tv_submit.setOnClickListener(MyClick())
        forgetPwd_tv_getCode.setOnClickListener(MyClick())
        tv_phone_code.setOnClickListener(MyClick())
    }

    override fun getStateView(): View? {
        return top_view_state
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.top_right1_text -> {
                //切换找回方式：1 与 2 互换
                if (code_state == 1) {
                    code_state = 2
                } else {
                    code_state = 1
                }
                // setVerifySelect must run after the flip so that the hint and the code button
                // match the new mode.
                setVerifySelect()
            }
            R.id.forgetPwd_tv_getCode -> {
                //开始倒数时 防止重复点击
                if (countdown != -1) {//为-1的时候证明倒数结束了  可以点击
                    return
                }
                //获取验证码
                val email: String = forgetPwd_et_email.text.toString()
                val phone: String = forgetPwd_et_phone.text.toString()
                // Both fields are only checked for being non-empty here; no format check is done
                // before the request.
                if (phone.isNotEmpty() && email.isNotEmpty()) {
                    getEmailCode(phone, email)
                } else {
                    Toast.makeText(mActivity, "手机号和注册邮箱不能为空", Toast.LENGTH_SHORT).show()
                }

            }
            R.id.forgetPwd_tv_submit -> {
                //提交重置密码
                val phone: String = forgetPwd_et_phone.text.toString()
                val email: String = forgetPwd_et_email.text.toString()
                val code: String = forgetPwd_et_code.text.toString()
                val newPwd: String = forgetPwd_et_newPwd.text.toString()
                val confirmPwd: String = forgetPwd_et_confirmPwd.text.toString()
                // Checks run in this order and stop at the first failure: missing key in mode 1,
                // then phone length not 11, then mismatched passwords. Email and code are passed
                // on without checks.
                if (key == "" && code_state == 1) { //缺少邮箱验证码的key
                    Toast.makeText(mActivity, "未获取邮箱验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                // Only the length is checked, so a 10- or 12-character entry is rejected, but 11
                // of any characters passes.
                if (phone.length != 11) {
                    Toast.makeText(mActivity, "手机号格式错误", Toast.LENGTH_SHORT).show()
                    return
                }
                if (newPwd != confirmPwd) {
                    Toast.makeText(mActivity, "两次输入的密码不同", Toast.LENGTH_SHORT).show()
                    return
                }
                //发送
                sendChangeMessage(phone, email, newPwd, code)
            }
        }
    }

    //切换找回密码方式界面
    var countdown: Int = -1//倒计时的数值  0-30  -1 标示未进行倒计时
    // Mode 2 relabels the top-right text, asks for a new email and hides the code button. Mode 1
    // restores the hint and shows the button but does not change the top-right text.
    private fun setVerifySelect() {
        if (code_state == 1) {
            forgetPwd_et_email.hint = "请输入邮箱"
            forgetPwd_tv_getCode.visibility = View.VISIBLE

        } else {
            top_right1_text.text = "邮箱找回"
            forgetPwd_et_email.hint = "请输入新邮箱"
            forgetPwd_tv_getCode.visibility = View.GONE
        }
    }

    //邮箱验证码Key
    private var key: String = ""

    /**
     * 获取邮箱验证码
     */
    private fun getEmailCode(phone: String, email: String) {
        // Sends the phone as tel and the email as email; the response comes back through the
        // ResponseCallBack below.
        var params: MutableMap<String, Any?> = mutableMapOf<String, Any?>(
                "tel" to phone,
                "email" to email
        )

        RClient.getImpl(mActivity)
                .userPassCode(params, object : ResponseCallBack<EmailKeyDataBean> {
                    override fun success(bean: EmailKeyDataBean?) {
                        Toast.makeText(mActivity, "获取验证码成功", Toast.LENGTH_SHORT).show()
                        // This key is what sendChangeMessage later sends as ckey, and a later
                        // successful request replaces it.
                        key = bean!!.cKey
                        //开始倒数
                        startCountDown()
                    }

                    override fun fail(msg: String?) {
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    private fun startCountDown() {
        // Worked trace: starting at 30, each loop pass decrements and then emits, so 29, 28, …, 0,
        // -1 are emitted one second apart (31 values). The loop then stops with countdown at -1,
        // which unlocks the get-code button.
        countdown = 30
        Observable.create(object : ObservableOnSubscribe<Int> {
            override fun subscribe(emitter: ObservableEmitter<Int>) {
                // The loop runs on its own thread started from subscribe, so the io scheduler only
                // runs the start; values still reach onNext on the main thread through observeOn.
                Thread {
                    while (countdown >= 0) {
                        countdown--
                        emitter.onNext(countdown)
                        Thread.sleep(1000)
                    }
                    emitter.onComplete()
                }.start()
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Int> {
                    // Restores the button label after the last value, -1, has been emitted.
                    override fun onComplete() {
                        forgetPwd_tv_getCode.text = "获取验证码"
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: Int) {
                        // In mode 2 the label is left alone, since the button is hidden there, but
                        // the countdown keeps running.
                        if (code_state != 2) {
                            forgetPwd_tv_getCode.text = resources.getString(R.string.forget_countdown, t)
                        }
                    }

                    override fun onError(e: Throwable) {
                    }
                })
    }

    /**
     * 发送重置密码信息
     */
    private fun sendChangeMessage(phone: String, email: String, newPwd: String, code: String) {
        // type carries code_state, so the request states which of the two modes was used.
        var params: MutableMap<String, Any> = mutableMapOf<String, Any>(
                "tel" to phone,
                "email" to email,
                "pass" to newPwd,
                "code" to code,
                "type" to code_state
        )
        //动态参数
        if (code_state == 1) {//code_state 为 1 时才需要该key
            // In mode 2 ckey is left out of the map entirely rather than sent empty.
            params["ckey"] = key
        }
        RClient.getImpl(mActivity)
                .userPassEdit(params, object : ResponseCallBack<Any> {
                    override fun success(bean: Any?) {
                        Toast.makeText(mActivity, "成功", Toast.LENGTH_SHORT).show()
                        // The screen closes only on success; on failure the returned message is
                        // shown and the input stays for another try.
                        finish()
                    }

                    override fun fail(msg: String?) {
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                })
    }

}
