// Stand-in for GSYVideoPlayer-exo2's tv.danmaku.ijk.media.exo2.Exo2PlayerManager (GSYVideoPlayer is not served).
package tv.danmaku.ijk.media.exo2;

/**
 * ExoPlayer 播放管理类，只作为 PlayerFactory.setPlayManager 的参数。
 */
public class Exo2PlayerManager {
}
