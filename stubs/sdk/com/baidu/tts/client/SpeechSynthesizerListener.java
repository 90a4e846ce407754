// Stand-in for Baidu TTS SDK's com.baidu.tts.client.SpeechSynthesizerListener (the SDK is a jar download, not served).
package com.baidu.tts.client;

/**
 * 播放回调，在引擎的后台线程上调用；utteranceId 为每段文字的标识。
 */
public interface SpeechSynthesizerListener {
    void onSpeechStart(String utteranceId);

    /**
     * @param progress 已播放到的字符位置
     */
    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);
}
