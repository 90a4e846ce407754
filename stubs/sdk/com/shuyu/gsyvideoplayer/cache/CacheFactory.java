// Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.cache.CacheFactory (GSYVideoPlayer is not served).
package com.shuyu.gsyvideoplayer.cache;

/**
 * 缓存工厂：保存设置的缓存管理类。
 */
public class CacheFactory {

    private static Class<?> cacheManager;

    public static void setCacheManager(Class<?> cacheManager) {
        CacheFactory.cacheManager = cacheManager;
    }
}
