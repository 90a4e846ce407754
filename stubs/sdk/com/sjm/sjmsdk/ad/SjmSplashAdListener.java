// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmSplashAdListener, which is not served by any registry.
package com.sjm.sjmsdk.ad;

/**
 * 开屏广告回调。
 */
public interface SjmSplashAdListener {
    void onSjmAdLoadTimeOut();

    void onSjmAdLoaded();

    void onSjmAdShow();

    void onSjmAdClicked();

    void onSjmAdTickOver();

    void onSjmAdDismissed();

    void onSjmAdError(SjmAdError error);
}
