// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmInterstitialAdListener, which is not served by any registry.
package com.sjm.sjmsdk.ad;

/**
 * 插屏广告回调。
 */
public interface SjmInterstitialAdListener {
    void onSjmAdLoaded();

    void onSjmAdError(SjmAdError error);

    void onSjmAdClosed();

    void onSjmAdClicked();

    void onSjmAdShow();
}
