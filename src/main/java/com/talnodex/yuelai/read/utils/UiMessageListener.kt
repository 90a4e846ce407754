/*
 * Each callback wraps its code, an int argument and the utteranceId into a Message from
 * mainHandler, so handling happens on that Handler's thread in arrival order.
 */
package com.talnodex.yuelai.read.utils

import android.os.Handler
import com.baidu.tts.client.SpeechSynthesizerListener

/**
 * 合成回调转发：把引擎在后台线程报告的播放开始、进度、结束以消息发给主线程的 Handler，obj 为该段的 utteranceId。
 * 每段播放结束发 what = SPEECH_FINISH(0)，ReadAloudService 以此计数播完的段数。
 */
class UiMessageListener(private val mainHandler: Handler) : SpeechSynthesizerListener {

    override fun onSpeechStart(utteranceId: String?) {
        send(SPEECH_START, 0, utteranceId)
    }

    /**
     * arg1 为已播放到的字符位置
     */
    override fun onSpeechProgressChanged(utteranceId: String?, progress: Int) {
        send(SPEECH_PROGRESS, progress, utteranceId)
    }

    override fun onSpeechFinish(utteranceId: String?) {
        send(SPEECH_FINISH, 0, utteranceId)
    }

    private fun send(what: Int, arg1: Int, utteranceId: String?) {
        // arg2 is unused and set to 0; start and finish also send arg1 as 0.
        mainHandler.sendMessage(mainHandler.obtainMessage(what, arg1, 0, utteranceId))
    }

    companion object {
        /**
         * Receivers tell the three messages apart by these what codes.
         */
        const val SPEECH_FINISH = 0
        const val SPEECH_START = 1
        const val SPEECH_PROGRESS = 2
    }
}
