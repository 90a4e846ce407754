// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmAdError, which is not served by any registry.
package com.sjm.sjmsdk.ad;

/**
 * 广告错误：错误码和说明，随 onSjmAdError / onSjmAdShowError 交给监听器。
 */
public class SjmAdError {

    /** 本替身不加载广告，每次请求都以此错误码报告无广告 */
    static final int NO_AD = 40020;

    public final int errorCode;
    public final String errorMsg;

    public SjmAdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
