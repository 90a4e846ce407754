// Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.player.PlayerFactory (GSYVideoPlayer is not served).
package com.shuyu.gsyvideoplayer.player;

/**
 * 播放内核工厂：保存设置的播放管理类。
 */
public class PlayerFactory {

    private static Class<?> playManager;

    public static void setPlayManager(Class<?> playManager) {
        PlayerFactory.playManager = playManager;
    }
}
