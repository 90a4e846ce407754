/*
 * Runs the launch screen: it collects a device id and the install channel, loads the app
 * configuration from the server, waits about three seconds, refreshes the logged-in user's
 * profile, then shows a splash ad and opens MainActivity. Control moves through chained callbacks:
 * onCreate or onRequestPermissionsResult calls setAppPhoneId, which calls initData; initData's
 * callbacks call toMain3S; its countdown calls getUserInfo; getUserInfo's callbacks call toMain
 * and so loadSplash, whose ad listener ends in gotoMain. Results are shared through static state
 * in RequestBean, QUtils and CatchUtils rather than passed between these methods. The adClick flag
 * links the ad listener to onResume so that returning from a clicked ad still reaches the main
 * screen.
 */
package com.talnodex.yuelai.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.InitBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmSplashAd
import com.sjm.sjmsdk.ad.SjmSplashAdListener
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.LinkedHashMap

class StartActivity : BaseActivity() {
    private val TAG = StartActivity::class.java.simpleName
    var mHandler = Handler()
    var zj_adId: String? = null
    /**
     * Set when the splash ad is clicked; onResume reads it to continue to MainActivity once the
     * user comes back from wherever the ad led.
     */
    private var adClick = false
    var fetchSplashADTime: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        // Debug logging follows the installed package's debuggable flag, so a build without that
        // flag turns it off with no code change.
        Logger.isDebug = (mActivity.getApplicationInfo().flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Passes any launch intent data to the Umeng link handler; its results arrive in
        // umlinkListener, which stores invitation ids in RequestBean.
        MobclickLink.handleUMLinkURI(mActivity, intent.data, umlinkListener)
        try {
            val appInfo = packageManager.getApplicationInfo(
                mActivity.packageName,
                PackageManager.GET_META_DATA
            )
            // Concatenating with an empty string turns a missing UMENG_CHANNEL entry into the text
            // "null" rather than a null value; if reading the meta-data throws, the catch leaves
            // RequestBean.channelName as it was.
            val channelName = "" + appInfo.metaData["UMENG_CHANNEL"]
            RequestBean.channelName = channelName
        } catch (e: Exception) {
        }
        var permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val permissionList: MutableList<String> = ArrayList()
        // The range 0..4 matches the five entries of permissions; adding or removing a permission
        // means changing this range too.
        for (i in 0..4) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissions[i])
            }
        }
        // Both branches end in setAppPhoneId and so in initData: directly when everything is
        // already granted, otherwise after the permission dialog returns.
        if (permissionList.size != 0) {
            // Only the permissions not yet granted are requested; the request code 123 is not
            // checked again in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                permissionList.toTypedArray(),
                123
            )
        } else {
            setAppPhoneId()
        }
    }

    private fun initData() {
        val user = CatchUtils.getUser()
        // A cached user counts as logged in when its token is non-empty; with an empty token
        // QUtils.user keeps whatever value it had.
        if (user.token.length > 0) {
            QUtils.user = user
        }
        // Both success and failure continue with toMain3S, so startup goes on after a failed or
        // empty init response.
        RClient.getImpl(this, false).init(RequestBean().map, object : ResponseCallBack<InitBean> {
            override fun success(resultBean: InitBean?) {
                if (resultBean == null) {
                    toMain3S()
                    return
                }
                QUtils.initBean = resultBean //替换存储初始化信息
                QUtils.mModuleSwitch = resultBean.open
                CatchUtils.setAppConfig(resultBean)
                //数据统计
                if (CatchUtils.getAppConfig().statsAppKey != null) {
                    UMConfigure.init(
                        mActivity,
                        CatchUtils.getAppConfig().statsAppKey,
                        null,
                        UMConfigure.DEVICE_TYPE_PHONE,
                        null
                    )
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
                }
                toMain3S()
            }

            override fun fail(msg: String?) {
                toMain3S()
            }
        })
    }

    private fun loadSplashAd() {
        val user = CatchUtils.getUser()
        if (user.token.length > 0) {
            QUtils.user = user
        }
        if (QUtils.user.vip == 1) {
            // 获取用户信息
            getUserInfo()
            return
        }
    }


    fun toMain3S() {
        // Emits 3, 2, 1, 0 on an io thread, sleeping one second after each, so 0 reaches the main
        // thread about three seconds after the call and only then triggers getUserInfo; the values
        // before 0 are ignored.
        Observable.create(ObservableOnSubscribe<Int> { emitter ->
            for (i in 3 downTo 0) {
                emitter.onNext(i)
                Thread.sleep(1000)
            }
            emitter.onComplete()
        })
            .subscribeOn(Schedulers.io()) //编写的上游的事件在子线程
            .observeOn(AndroidSchedulers.mainThread()) //处理下游的事件，在主线程runUI
            .subscribe { secondsLeft ->
                if (secondsLeft != null) {
                    if (secondsLeft == 0) {
                        getUserInfo()
                    }
                }
            }
    }

    private fun gotoMain() {
        // Marks the app state as true before leaving; onResume sets it back to false whenever this
        // screen resumes.
        QUtils.app_state = true
        val intent: Intent = Intent(mActivity, MainActivity::class.java)
        startActivity(intent)
        findViewById<FrameLayout>(R.id.start_root).removeAllViews()
        finish()
    }


    private fun toMain() {
        loadSplash()
    }


    /**
     * Every ending ad event (load timeout, countdown end, dismissal, error) leads to gotoMain; a
     * click only sets adClick, and onResume finishes the hand-off when the user returns.
     */
    private fun loadSplash() {
        val adView =
            SjmSplashAd(mActivity, object : SjmSplashAdListener {
                override fun onSjmAdLoadTimeOut() {
                    gotoMain()
                }

                override fun onSjmAdLoaded() {}
                override fun onSjmAdShow() {}
                override fun onSjmAdClicked() {
                    adClick = true
                }

                override fun onSjmAdTickOver() {
                    gotoMain()
                }

                override fun onSjmAdDismissed() {
                    gotoMain()
                }

                override fun onSjmAdError(error: SjmAdError?) {
                    gotoMain()
                }
            }, "YOUR_SPLASH_AD_ID", 4)
        adView.fetchAndShowIn(findViewById<FrameLayout>(R.id.ad_layout))
    }

    var umlinkListener: UMLinkListener = object : UMLinkListener {
        override fun onLink(
            path: String,
            query_params: HashMap<String, String>
        ) {
            println("onLink邀请： ")
            if (path.length != 0) {
                println("${path}邀请..1..$query_params")
            }
            // Without an inviterId nothing is stored, so an agentid arriving alone is ignored;
            // when inviterId is present, agentid is copied only if it exists too.
            if (query_params.isEmpty() || query_params.get("inviterId") == null) return
            if (query_params.get("inviterId") != null) RequestBean.inviterId =
                query_params.get("inviterId")
            if (query_params.get("agentid") != null) RequestBean.agentid =
                query_params.get("agentid")
        }

        override fun onInstall(
            install_params: HashMap<String, String>,
            uri: Uri
        ) {
            println(
                install_params.size
                    .toString() + "  ---  " + uri + "  onInstall邀请： " + install_params.toString()
            )
            for ((key, value) in install_params) {
                println("${key}安装参数： $value")
            }
            // Nothing further is done when both the install parameters and the uri are empty.
            if (install_params.isEmpty() && uri.toString().length == 0) return
            if (!install_params.isEmpty()) {
                println("邀请..2..$install_params")
            }
            // A non-empty install uri is passed back to the link handler with this same listener,
            // so whatever it carries is reported through these callbacks.
            if (uri.toString().length != 0) MobclickLink.handleUMLinkURI(
                UMSLEnvelopeBuild.mContext,
                uri,
                this
            )
        }

        override fun onError(error: String?) {
            println("onInstall邀请： $error")
        }
    }

    private fun getUserInfo() {
        val user = CatchUtils.getUser()
        // Without a stored token the profile request is skipped and startup goes straight to the
        // splash ad.
        if (user.token.length == 0) {
            Log.d("test", "getUserInfo.tokenisEmpty")
            toMain()
            // 加载广告
            return
        }
        QUtils.user = user
        RClient.getImpl(mActivity, false).userInfo(LinkedHashMap(), object : ResponseCallBack<User> {
            override fun success(resultBean: User?) {
                // Token and uid are read from the cached user before it is replaced, because the
                // profile response is put in place of QUtils.user and these two values are then
                // copied back onto it.
                val token = QUtils.user.token
                val uid = QUtils.user.uid
                // A null profile leaves QUtils.user as the cached user and still goes on to the ad.
                if (resultBean == null) {
                    toMain()
                    return
                }
                QUtils.user = resultBean
                QUtils.user.token = token
                QUtils.user.uid = uid
                QUtils.user.isLogin = true
                // The avatar comes from CatchUtils by the user's id rather than from the response.
                QUtils.user.icon = CatchUtils.getIconFromTel(QUtils.user.id)
                toMain()
            }

            override fun fail(msg: String?) {
                toMain()
            }
        })
    }

    private fun jump() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun showStatus(msg: String) {
        Log.i(TAG, msg)
    }

    override fun getStateView(): View? {
        return null
    }

    override fun click(v: View?, arg: Int) {}


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Continues whether or not anything was granted; setAppPhoneId checks READ_PHONE_STATE
        // itself and picks the device id source from that.
        setAppPhoneId()
    }

    fun setAppPhoneId() {
        if (ActivityCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without phone-state permission the device id falls back to the MAC address obtained
            // through QUtils.
            RequestBean.deviceId = QUtils.getMac(mActivity)
        } else {
            // If reading the IMEI throws, the exception is swallowed and RequestBean.deviceId
            // keeps its earlier value; initData runs either way.
            try {
                RequestBean.deviceId = QUtils.getIMEI(mActivity)
            } catch (e: Exception) {
            }
        }
        initData()
    }

    private fun show() {
        toMain()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fetchSplashAD()
        }
    }

    private fun fetchSplashAD() {
        fetchSplashADTime = System.currentTimeMillis()
    }


    override fun onResume() {
        QUtils.app_state = false
        super.onResume()
        // Coming back from a clicked splash ad goes on to MainActivity, since the ad listener only
        // records the click.
        if (adClick) {
            gotoMain()
        }
    }

}
