// Stand-in for the Sjm ad SDK's entry class com.sjm.sjmsdk.SjmSdk, which is not served by any registry.
package com.sjm.sjmsdk;

import android.content.Context;

/**
 * 广告SDK入口：只记下应用和广告位所属的 app id，不联网，不加载任何广告。
 */
public class SjmSdk {

    private static Context context;
    private static String appId;

    /**
     * 初始化：保存 Application 和 app id。
     */
    public static void init(Context ctx, String id) {
        context = ctx.getApplicationContext();
        appId = id;
    }
}
