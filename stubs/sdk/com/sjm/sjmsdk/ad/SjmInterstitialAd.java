// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmInterstitialAd, which is not served by any registry.
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 插屏广告：不加载广告，loadAd 和 showAd 都在主线程报告 onSjmAdError（无广告）。
 */
public class SjmInterstitialAd {

    private final SjmInterstitialAdListener listener;

    public SjmInterstitialAd(Activity activity, String adId, SjmInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        reportNoAd();
    }

    /**
     * 没有加载成功的广告可展示，同样报告无广告。
     */
    public void showAd(Activity activity) {
        reportNoAd();
    }

    private void reportNoAd() {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onSjmAdError(new SjmAdError(SjmAdError.NO_AD, "无广告填充")));
    }
}
