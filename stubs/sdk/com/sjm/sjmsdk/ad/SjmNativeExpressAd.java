// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmNativeExpressAd, which is not served by any registry.
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * 模板（信息流）广告：不往容器里放任何东西，loadAd 后在主线程报告 onSjmAdError（无广告），
 * 调用方据此隐藏容器。
 */
public class SjmNativeExpressAd {

    private final SjmNativeExpressAdListener listener;
    private SjmSize size;

    public SjmNativeExpressAd(Activity activity, String adId, SjmNativeExpressAdListener listener, ViewGroup container) {
        this.listener = listener;
    }

    public void setSize(SjmSize size) {
        this.size = size;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onSjmAdError(new SjmAdError(SjmAdError.NO_AD, "无广告填充")));
    }
}
