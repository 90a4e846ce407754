// Stand-in for Baidu TTS SDK's com.baidu.tts.chainofresponsibility.logger.LoggerProxy (the SDK is a jar download, not served).
package com.baidu.tts.chainofresponsibility.logger;

import android.util.Log;

/**
 * 合成引擎的日志开关：printable(true) 后引擎的日志打印在 logcat 中。
 */
public class LoggerProxy {

    private static volatile boolean printable;

    public static void printable(boolean enable) {
        printable = enable;
    }

    public static void d(String tag, String msg) {
        if (printable) {
            Log.d(tag, msg);
        }
    }
}
