// Stand-in for Umeng's link module interface com.umeng.umlink.UMLinkListener (com.umeng.umsdk:link is not served).
package com.umeng.umlink;

import android.net.Uri;

import java.util.HashMap;

/**
 * 超链（U-Link）回调：唤醒链接的路径和参数、安装参数、错误。
 */
public interface UMLinkListener {
    void onLink(String path, HashMap<String, String> query_params);

    void onInstall(HashMap<String, String> install_params, Uri uri);

    void onError(String error);
}
