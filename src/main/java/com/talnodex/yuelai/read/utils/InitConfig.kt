package com.talnodex.yuelai.read.utils

import com.baidu.tts.client.SpeechSynthesizerListener
import com.baidu.tts.client.TtsMode

/**
 * 合成引擎的初始化参数：百度应用的 appId、appKey、secretKey，合成模式，合成参数（发音人、音量、语速、音调）和回调监听。
 */
class InitConfig(
    val appId: String,
    val appKey: String,
    val secretKey: String,
    val ttsMode: TtsMode,
    val params: Map<String, String>,
    val listener: SpeechSynthesizerListener
)
