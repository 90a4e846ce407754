// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmRewardVideoAd, which is not served by any registry.
package com.sjm.sjmsdk.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 激励视频广告：不加载也不播放视频。loadAd 后在主线程报告 onSjmAdLoaded、onSjmAdVideoCached；
 * showAD 后报告 onSjmAdShow、onSjmAdExpose、onSjmAdVideoComplete、onSjmAdReward、onSjmAdClose，
 * 即视频立即看完，调用方的奖励流程照常执行。
 */
public class SjmRewardVideoAd {

    private final String adId;
    private final SjmRewardVideoAdListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SjmRewardVideoAd(Activity activity, String adId, SjmRewardVideoAdListener listener) {
        this.adId = adId;
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            listener.onSjmAdLoaded(adId);
            listener.onSjmAdVideoCached();
        });
    }

    public void showAD(Activity activity) {
        mainHandler.post(() -> {
            listener.onSjmAdShow();
            listener.onSjmAdExpose();
            listener.onSjmAdVideoComplete();
            listener.onSjmAdReward(adId);
            listener.onSjmAdClose();
        });
    }
}
