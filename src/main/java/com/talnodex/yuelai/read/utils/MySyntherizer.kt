/*
 * mSpeechSynthesizer stays null until initTts returns 0, so before a successful init or after
 * release, speak, batchSpeak and stop return ERROR_NOT_INIT and setParams does nothing. The
 * protected constructor builds without initializing, leaving init to a subclass.
 */
package com.talnodex.yuelai.read.utils

import android.content.Context
import android.os.Handler
import android.util.Pair
import com.baidu.tts.client.SpeechSynthesizer

/**
 * 合成器：用 InitConfig 初始化百度语音合成引擎，提供合成一条、批量合成、改参数、停止和释放。
 * 在构造它的线程上同步初始化，成功后向 mainHandler（可为空）发 INIT_SUCCESS。
 */
open class MySyntherizer protected constructor(
    protected val context: Context,
    protected val mainHandler: Handler?
) {
    private var mSpeechSynthesizer: SpeechSynthesizer? = null

    constructor(context: Context, initConfig: InitConfig, mainHandler: Handler?) : this(context, mainHandler) {
        init(initConfig)
    }

    /**
     * 初始化引擎，返回是否成功
     */
    protected fun init(config: InitConfig): Boolean {
        val synthesizer = SpeechSynthesizer.getInstance()
        synthesizer.setContext(context)
        synthesizer.setSpeechSynthesizerListener(config.listener)
        synthesizer.setAppId(config.appId)
        synthesizer.setApiKey(config.appKey, config.secretKey)
        // Every parameter is set before initTts runs.
        for ((key, value) in config.params) {
            synthesizer.setParam(key, value)
        }
        // On a nonzero result the field stays null and no INIT_SUCCESS is sent.
        if (synthesizer.initTts(config.ttsMode) != 0) {
            return false
        }
        mSpeechSynthesizer = synthesizer
        mainHandler?.sendEmptyMessage(INIT_SUCCESS)
        return true
    }

    /**
     * 合成并播放一条，返回 0 表示已提交
     */
    open fun speak(text: String): Int {
        // Every single utterance is tagged "0" as its utteranceId.
        return mSpeechSynthesizer?.speak(text, "0") ?: SpeechSynthesizer.ERROR_NOT_INIT
    }

    /**
     * 按顺序合成并播放多条，Pair 为（文字，utteranceId）
     */
    open fun batchSpeak(texts: List<Pair<String, String>>): Int {
        val synthesizer = mSpeechSynthesizer ?: return SpeechSynthesizer.ERROR_NOT_INIT
        for (text in texts) {
            val result = synthesizer.speak(text.first, text.second)
            // Stops at the first nonzero result and returns it; texts after it are not submitted.
            if (result != 0) return result
        }
        return 0
    }

    /**
     * 设置之后提交的文字使用的参数
     */
    open fun setParams(params: Map<String, String>) {
        for ((key, value) in params) {
            mSpeechSynthesizer?.setParam(key, value)
        }
    }

    /**
     * 停止播放，丢弃未播完的文字
     */
    open fun stop(): Int {
        return mSpeechSynthesizer?.stop() ?: SpeechSynthesizer.ERROR_NOT_INIT
    }

    /**
     * 释放引擎，之后需新建合成器才能再读
     */
    open fun release() {
        mSpeechSynthesizer?.release()
        // Clearing the field makes later calls report ERROR_NOT_INIT instead of reaching a
        // released engine.
        mSpeechSynthesizer = null
    }

    companion object {
        /**
         * The what of the message sent to mainHandler after a successful init.
         */
        const val INIT_SUCCESS = 3
    }
}
