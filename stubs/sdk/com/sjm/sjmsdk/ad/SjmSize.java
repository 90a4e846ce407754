// Stand-in for the Sjm ad SDK's com.sjm.sjmsdk.ad.SjmSize, which is not served by any registry.
package com.sjm.sjmsdk.ad;

/**
 * 模板广告的宽高（dp），高为 0 表示自适应。
 */
public class SjmSize {

    public final int width;
    public final int height;

    public SjmSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
