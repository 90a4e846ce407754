// Stand-in for GSYVideoPlayer-exo2's tv.danmaku.ijk.media.exo2.ExoPlayerCacheManager (GSYVideoPlayer is not served).
package tv.danmaku.ijk.media.exo2;

/**
 * ExoPlayer 缓存管理类，只作为 CacheFactory.setCacheManager 的参数。
 */
public class ExoPlayerCacheManager {
}
