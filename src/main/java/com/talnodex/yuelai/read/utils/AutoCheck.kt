/*
 * One checker serves the process: getInstance keeps the first caller's application context, check
 * rebuilds the report on a new thread under the object's lock, and the Handler's receiver reads it
 * back through obtainDebugMessage, which takes the same lock.
 */
package com.talnodex.yuelai.read.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import com.baidu.tts.client.TtsMode

/**
 * 合成配置自检：开新线程检查 InitConfig（百度 appId、appKey、secretKey 是否为空，在线合成所需的联网权限），
 * 检查完把本对象以 what = 100 发给传入的 Handler，结果由 obtainDebugMessage 取得。
 */
class AutoCheck private constructor(private val context: Context) {

    private val debugMessage = StringBuilder()

    fun check(initConfig: InitConfig, handler: Handler) {
        Thread {
            synchronized(this) {
                // Each check clears the previous report, so a second check overwrites the first.
                debugMessage.setLength(0)
                if (initConfig.appId.isEmpty()) debugMessage.append("appId 为空\n")
                if (initConfig.appKey.isEmpty()) debugMessage.append("appKey 为空\n")
                if (initConfig.secretKey.isEmpty()) debugMessage.append("secretKey 为空\n")
                // Any mode other than OFFLINE counts as needing the network.
                if (initConfig.ttsMode != TtsMode.OFFLINE &&
                    context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                ) {
                    debugMessage.append("在线合成缺少权限 ${Manifest.permission.INTERNET}\n")
                }
                if (debugMessage.isEmpty()) debugMessage.append("检查通过")
            }
            // Sent after the lock is released; the message's obj is this checker.
            handler.sendMessage(handler.obtainMessage(100, this))
        }.start()
    }

    @Synchronized
    fun obtainDebugMessage(): String = debugMessage.toString()

    companion object {
        private var instance: AutoCheck? = null

        @Synchronized
        fun getInstance(context: Context): AutoCheck {
            return instance ?: AutoCheck(context.applicationContext).also { instance = it }
        }
    }
}
