// Stand-in for Umeng's link module class com.umeng.umlink.MobclickLink (com.umeng.umsdk:link is not served).
package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

/**
 * 超链（U-Link）处理：读出交给它的链接的路径和查询参数交给监听器；
 * 没有服务端记录的安装参数，getInstallParams 报告空参数。
 */
public class MobclickLink {

    /**
     * 解析唤醒链接，回调 onLink(path, 查询参数)。uri 为空时没有链接，不回调。
     */
    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
        if (uri == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        String path = uri.getPath();
        listener.onLink(path == null ? "" : path, params);
    }

    /**
     * 获取安装参数：回调 onInstall(空参数, Uri.EMPTY)。
     */
    public static void getInstallParams(Context context, UMLinkListener listener) {
        listener.onInstall(new HashMap<>(), Uri.EMPTY);
    }
}
