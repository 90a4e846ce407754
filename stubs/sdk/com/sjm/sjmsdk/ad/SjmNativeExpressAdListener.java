// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmNativeExpressAdListener, which is not served by any registry.
package com.sjm.sjmsdk.ad;

/**
 * 模板（信息流）广告回调。
 */
public interface SjmNativeExpressAdListener {
    void onSjmAdLoaded();

    void onSjmAdError(SjmAdError error);

    void onSjmAdClosed();

    void onSjmAdClicked();

    void onSjmAdShow();
}
