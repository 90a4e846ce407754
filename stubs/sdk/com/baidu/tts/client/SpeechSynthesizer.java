// Stand-in for Baidu TTS SDK's com.baidu.tts.client.SpeechSynthesizer (the SDK is a jar download, not served).
package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 语音合成引擎（单例）：不发声音。每段要读的文字按提交顺序在一条后台线程上"播放"，
 * 依次回调 onSpeechStart、若干次 onSpeechProgressChanged（每次间隔 STEP_MILLIS）、onSpeechFinish。
 * stop 丢弃正在和等待播放的文字且不再回调，release 之后须重新 initTts 才能再读。
 */
public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";

    /** 未 initTts 或已 release 时调用 speak 的返回值 */
    public static final int ERROR_NOT_INIT = -1;

    private static final String TAG = "SpeechSynthesizer";
    /** 每段文字报告进度的次数 */
    private static final int PROGRESS_STEPS = 4;
    private static final long STEP_MILLIS = 20;

    private static SpeechSynthesizer instance;

    private Context context;
    private String appId;
    private String apiKey;
    private String secretKey;
    private volatile SpeechSynthesizerListener listener;
    private final Map<String, String> params = new HashMap<>();
    private ExecutorService player;
    /** stop 时加一，之前提交的文字据此作废 */
    private final AtomicInteger generation = new AtomicInteger();

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        this.appId = appId;
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        return 0;
    }

    public synchronized int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    /**
     * This initTts ignores the mode and the stored app id and keys and returns 0; the Baidu SDK
     * checks the credentials there and returns an error code when that check fails.
     */
    public synchronized int initTts(TtsMode mode) {
        if (player == null) {
            player = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, TAG);
                thread.setDaemon(true);
                return thread;
            });
        }
        LoggerProxy.d(TAG, "initTts " + mode + " appId=" + appId);
        return 0;
    }

    /**
     * 把一段文字排进播放队列，立即返回。
     */
    public synchronized int speak(String text, String utteranceId) {
        if (player == null) {
            return ERROR_NOT_INIT;
        }
        int current = generation.get();
        LoggerProxy.d(TAG, "speak " + utteranceId + " " + params);
        player.execute(() -> play(text, utteranceId, current));
        return 0;
    }

    private void play(String text, String utteranceId, int gen) {
        SpeechSynthesizerListener l = listener;
        if (gen != generation.get() || l == null) {
            return;
        }
        l.onSpeechStart(utteranceId);
        try {
            for (int i = 1; i <= PROGRESS_STEPS; i++) {
                Thread.sleep(STEP_MILLIS);
                if (gen != generation.get()) {
                    return;
                }
                l.onSpeechProgressChanged(utteranceId, text.length() * i / PROGRESS_STEPS);
            }
        } catch (InterruptedException e) {
            return;
        }
        l.onSpeechFinish(utteranceId);
    }

    public int stop() {
        generation.incrementAndGet();
        return 0;
    }

    public synchronized void release() {
        stop();
        if (player != null) {
            player.shutdownNow();
            player = null;
        }
    }
}
