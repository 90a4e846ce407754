/*
 * Startup for the whole process. It stores the instance for global access, then initializes the ad
 * SDK, the utility singletons, analytics (only when configured), the video player and cache
 * classes, and a font. CatchUtils.init must run before getAppConfig is read. A
 * foreground/background listener records when the app goes to the background and sets
 * QUtils.app_state when the app comes back after more than 600 seconds, which
 * BaseActivity.onResume then uses up.
 */
package com.talnodex.yuelai.ui.base

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import com.talnodex.yuelai.read.bean.ReadConfig
import com.talnodex.yuelai.utils.AppFrontBackHelper
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.shuyu.gsyvideoplayer.cache.CacheFactory
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.sjm.sjmsdk.SjmSdk
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import java.util.Date
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import tv.danmaku.ijk.media.exo2.ExoPlayerCacheManager

class MyApplication : Application() {

    lateinit var scoreTypeFace: Typeface

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so code running inside the later init calls can already use
        // MyApplication.instance.
        instance=this
        SjmSdk.init(this,"YOUR_SJM_APP_ID")

        ScreenUtils.init(this)
        QUtils.init(this)
        CatchUtils.init(this)
        ReadConfig.init(this)
        SqlDataUtils.init(this)
        // Analytics setup is skipped entirely when the configured key is empty.
        if (CatchUtils.getAppConfig().statsAppKey != "") {
            UMConfigure.setLogEnabled(true)
            // app_key
            UMConfigure.init(this, CatchUtils.getAppConfig().statsAppKey, null,UMConfigure.DEVICE_TYPE_PHONE, null);
            println("友盟初始化KEY: "+CatchUtils.getAppConfig().statsAppKey)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        }

        // 设置视频播放类
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)

        // 设置视频缓存类
        CacheFactory.setCacheManager(ExoPlayerCacheManager::class.java)
        // Loaded once per process; the file must exist in assets, or createFromAsset throws.
        scoreTypeFace = Typeface.createFromAsset(assets,"din_condensed_bold.ttf")
        // Mark the app state when it returns after more than 600 seconds in the background
        AppFrontBackHelper().register(this, object : AppFrontBackHelper.OnAppStatusListener {
            override fun onFront() {
                // Times are in epoch seconds: if the app went to the background at 1000 and
                // returns at 1700, then 700 > 600 sets the flag, while a return at 1500 (500) does
                // not.
                if(Date().time/1000-QUtils.app_back_time>600){
                    QUtils.app_state=true
                }
            }

            override fun onBack() {
                QUtils.app_back_time=Date().time/1000
            }

        }
        )


    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    companion object {
        /**
         * Reading this before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication
            private set
    }
}
