// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmSplashAd, which is not served by any registry.
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * 开屏广告：不加载广告，fetchAndShowIn 后在主线程报告一次 onSjmAdError（无广告），
 * 启动页据此直接进入首页。
 */
public class SjmSplashAd {

    private final SjmSplashAdListener listener;

    public SjmSplashAd(Activity activity, SjmSplashAdListener listener, String adId, int fetchDelay) {
        this.listener = listener;
    }

    /**
     * 拉取并展示在 container 中：容器保持不变，只回调无广告错误。
     */
    public void fetchAndShowIn(ViewGroup container) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onSjmAdError(new SjmAdError(SjmAdError.NO_AD, "无广告填充")));
    }
}
