/*
 * Kept in a companion object, so callers read it as IOfflineResourceConst.DEFAULT_SDK_TTS_MODE
 * without an instance.
 */
package com.talnodex.yuelai.read.utils

import com.baidu.tts.client.TtsMode

/**
 * 合成资源相关常量。
 */
interface IOfflineResourceConst {
    companion object {
        /**
         * 默认合成模式：纯在线，应用不带离线合成资源
         */
        val DEFAULT_SDK_TTS_MODE: TtsMode = TtsMode.ONLINE
    }
}
