/*
 * Each call is posted as a task to one HandlerThread, so calls run after the init task and in the
 * order made; the engine's results are dropped.
 */
package com.talnodex.yuelai.read.utils

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Pair

/**
 * 非阻塞合成器：引擎初始化和之后的每次调用都按顺序放到自己的 HandlerThread 上执行，调用方线程不等待，
 * 提交成功即返回 0；release 后该线程退出。
 */
class NonBlockSyntherizer(context: Context, initConfig: InitConfig, mainHandler: Handler?) :
    MySyntherizer(context, mainHandler) {

    /**
     * Started here, before the init block posts to its looper.
     */
    private val hThread = HandlerThread("NonBlockSyntherizer-thread").apply { start() }
    private val tHandler = Handler(hThread.looper)

    init {
        tHandler.post { init(initConfig) }
    }

    override fun speak(text: String): Int {
        tHandler.post { super.speak(text) }
        return 0
    }

    override fun batchSpeak(texts: List<Pair<String, String>>): Int {
        tHandler.post { super.batchSpeak(texts) }
        return 0
    }

    override fun setParams(params: Map<String, String>) {
        tHandler.post { super.setParams(params) }
    }

    override fun stop(): Int {
        tHandler.post { super.stop() }
        return 0
    }

    override fun release() {
        tHandler.post {
            super.release()
            // Quits once release has run; tasks posted after the quit are not run.
            hThread.quitSafely()
        }
    }
}
