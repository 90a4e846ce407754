// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmRewardVideoAdListener, which is not served by any registry.
package com.sjm.sjmsdk.ad;

/**
 * 激励视频广告回调。
 */
public interface SjmRewardVideoAdListener {
    void onSjmAdLoaded(String adsId);

    void onSjmAdReward(String rewardId);

    void onSjmAdVideoComplete();

    void onSjmAdExpose();

    void onSjmAdVideoCached();

    void onSjmAdTradeId(String tradeId, String adsId, boolean isVerified);

    void onSjmAdClose();

    void onSjmAdClick();

    void onSjmAdShow();

    void onSjmAdError(SjmAdError error);

    void onSjmAdShowError(SjmAdError error);
}
