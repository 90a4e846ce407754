// Stand-in for Baidu TTS SDK's com.baidu.tts.client.TtsMode (the SDK is a jar download, not served).
package com.baidu.tts.client;

/**
 * 合成模式：纯在线、纯离线、离在线混合。
 */
public enum TtsMode {
    ONLINE,
    OFFLINE,
    MIX
}
