/*
 * Reads text aloud in a started, bindable service using a Baidu speech synthesizer, and pulls the
 * next text from a reader screen once the current text has been spoken. onCreate copies
 * credentials from QUtils.initBean, builds the synthesizer and, one second later, asks the "read"
 * handler in QUtils.handlers for text. A "read" command stores the text, and setPlay speaks it
 * either whole or in comma-split pieces. Synthesizer finish events reach handle through
 * mainHandler, which counts them against playNum and requests more text after the last piece.
 */
package com.talnodex.yuelai.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.util.Pair
import android.widget.Toast
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy
import com.baidu.tts.client.SpeechSynthesizer
import com.baidu.tts.client.SpeechSynthesizerListener
import com.talnodex.yuelai.read.utils.AutoCheck
import com.talnodex.yuelai.read.utils.IOfflineResourceConst
import com.talnodex.yuelai.read.utils.InitConfig
import com.talnodex.yuelai.read.utils.MySyntherizer
import com.talnodex.yuelai.read.utils.NonBlockSyntherizer
import com.talnodex.yuelai.read.utils.UiMessageListener
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ToastUtils
import java.util.Locale

class ReadAloudService : Service() {
    private var TAG = "ReadAloudService"
    private var mContext: Context? = null
    private var sharedPreferences: SharedPreferences? = null
    private var tts: TextToSpeech? = null
    /**
     * Pitch for the platform TextToSpeech path; together with speedRate it is applied only in
     * toSpeech.
     */
    private var voice = 1.2f
    private var speedRate = 1.0f
    private var readText = " "
    /**
     * playIndex counts finished pieces of readText, and playNum is how many pieces setPlay queued;
     * handle compares the two.
     */
    private var playIndex = 0
    private var playNum = 0
    private var mPlayer: MediaPlayer? = MediaPlayer()
    override fun onCreate() {
        super.onCreate()
        Logger.i(TAG, "我被创建了......")
        mContext = this
        sharedPreferences = getSharedPreferences("read", MODE_PRIVATE)
        Logger.i(TAG, "播放速度$speedRate")
        // These lines throw if QUtils.initBean or its baidu section is null, so that data must be
        // loaded before the service is created. They must also run before initialTts, which passes
        // the three values into InitConfig.
        appId = QUtils.initBean!!.baidu!!.appid
        appKey = QUtils.initBean!!.baidu!!.appkey
        secretKey = QUtils.initBean!!.baidu!!.secretkey
        initialTts()
        // If no "read" handler is registered when this fires, toGetText sends nothing and speech
        // waits for a "read" command.
        Handler().postDelayed({ toGetText() }, 1000)
    }

    private var ttsMode = IOfflineResourceConst.DEFAULT_SDK_TTS_MODE
    var appId = ""
    var appKey = ""
    var secretKey = ""
    private var synthesizer: MySyntherizer? = null
    /**
     * True once a synthesizer has been built; "exit" clears it so that the next "read" command
     * builds a new one.
     */
    private var playState = false
    private fun initialTts() {
        LoggerProxy.printable(true) // 日志打印在logcat中
        // Synthesizer events go to mainHandler and from there to handle, which decides when to
        // request more text.
        val listener: SpeechSynthesizerListener = UiMessageListener(mainHandler)

        // 1. 初始化InitConfig
        val initConfig = getInitConfig(listener)

        // 2. 实例化合成引擎
        synthesizer = NonBlockSyntherizer(this, initConfig, null)
        playState = true
    }

    /**
     * Bound to the looper of the thread that constructs the service, so handle runs on that
     * thread.
     */
    private val mainHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            handle(msg)
        }
    }

    fun handle(msg: Message) {
        if (msg.what == UiMessageListener.SPEECH_FINISH) {
            Logger.i(TAG, "播放结束.......")
            // Example: a text split into three pieces sets playNum to 3; the third finish makes
            // playIndex 3, and only then is the next text requested.
            playIndex++
            Logger.i(TAG, "当前播放位置：$playIndex    -------  $playNum")
            if (playIndex == playNum) {
                toGetText()
            }
        }
    }

    /**
     * @param listener 自己的监听器
     */
    private fun getInitConfig(listener: SpeechSynthesizerListener): InitConfig {
        val initConfig = InitConfig(appId, appKey, secretKey, ttsMode, getSpeechParams(), listener)

        // The check reports back with what 100 and the AutoCheck in obj; the lock on that object
        // is held while its debug text is read, and other messages are ignored.
        AutoCheck.getInstance(applicationContext).check(initConfig, object : Handler() {
            /*
             * 开新线程检查，成功后回调
             */
            override fun handleMessage(msg: Message) {
                if (msg.what == 100) {
                    val autoCheck = msg.obj as AutoCheck
                    synchronized(autoCheck) {
                        val message = autoCheck.obtainDebugMessage()
                        Log.i("AutoCheckMessage", message)
                    }
                }
            }
        })
        return initConfig
    }

    private fun getSpeechParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // Each value is read from preferences on every call and passed as a string.
        params[SpeechSynthesizer.PARAM_SPEAKER] = getPlayState("voice_type").toString()
        params[SpeechSynthesizer.PARAM_VOLUME] = getPlayState("voice_volume").toString() + ""
        params[SpeechSynthesizer.PARAM_SPEED] = getPlayState("voice_speed").toString() + ""
        params[SpeechSynthesizer.PARAM_PITCH] = getPlayState("voice_sound").toString() + ""
        return params
    }

    /**
     * Once the platform engine is ready, this sets Chinese, then pitch and rate, and speaks all of
     * readText, replacing anything already queued.
     */
    var toSpeech = TextToSpeech.OnInitListener { status ->
        if (status == TextToSpeech.SUCCESS) {
            val result = tts!!.setLanguage(Locale.CHINA)
            // Missing or unsupported language data only shows a toast; speaking is still attempted
            // below.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(mContext, "数据丢失或不支持", Toast.LENGTH_SHORT).show()
            }
            if (null != mContext) {
                tts!!.setPitch(voice)
                tts!!.setSpeechRate(speedRate)
                tts!!.speak(readText, TextToSpeech.QUEUE_FLUSH, null, "UniqueID")
            }
        }
    }


    fun toGetText() {
        // The message is sent only while the reader's "read" handler is registered, and goes to
        // that handler with what 2008 and arg1 1.
        if (QUtils.handlers["read"] != null) {
            val message = Message.obtain()
            message.what = 2008
            message.arg1 = 1
            QUtils.handlers["read"]!!.sendMessage(message)
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown type matches no branch, so nothing happens.
        when (intent?.getStringExtra("type")) {
            "read" -> {
                if(!playState){
                    initialTts()
                }
                // Throws if the intent has no "text" extra. Only ASCII spaces are removed next, so
                // "你 好" becomes "你好".
                readText = intent!!.getStringExtra("text")!!
                Logger.i(TAG, "获取到的播放内容： $readText")
                readText = readText.replace(" ", "")
                setPlay()
            }

            "setting" -> {
                // Stops current playback and restarts readText from its first piece, so newly
                // saved preferences take effect through setPlay.
                synthesizer!!.stop()
                setPlay()
            }

            "exit" -> {
                // After release, setting playState to false makes the next "read" command build a
                // fresh synthesizer before speaking.
                synthesizer!!.stop()
                synthesizer!!.release()
                ToastUtils.showMessage(applicationContext, "退出播放")
                playState = false
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Each bind gets a new binder that returns this same service instance.
        return MyBinder()
    }

    /**
     * 设置播放
     */
    fun setPlay() {
        // An empty text makes the service ask the reader for the next one instead of speaking.
        if (readText != "") {
            playIndex = 0
            // Example: 30 characters are spoken in one call with playNum 1, while 100 characters
            // containing four "，" become five pieces with playNum 5. Text of 45 or more characters
            // with no "，" stays a single piece. Empty pieces from adjacent commas are kept and
            // counted.
            if (readText.length < 45) {
                playNum = 1
                speak()
            } else {
                // 长文本按中文逗号分段，批量合成
                val lists = java.util.ArrayList<Pair<String, String>>()
                val texts = (readText.split("，")).toTypedArray()
                playNum = texts.size
                Logger.i(TAG, "当前分割行数：$playNum")
                for (i in texts.indices) {
                    // Each piece gets an utterance id made of "a" plus its position, such as "a0"
                    // and "a1".
                    lists.add(Pair(texts[i], "a$i"))
                }
                getSpeechParams()
                // Builds the synthesizer if none exists yet, so the calls below have one to use.
                if(synthesizer == null) initialTts()
                synthesizer!!.setParams(getSpeechParams())
                checkResult(synthesizer!!.batchSpeak(lists), "batchSpeak")
            }
        } else {
            toGetText()
        }
    }

    /**
     * 普通合成，合成一条
     */
    private fun speak() {
        val params = getSpeechParams()
        Logger.i(TAG, "播放参数：$params")
        synthesizer!!.setParams(getSpeechParams())
        val result = synthesizer!!.speak(readText)
        checkResult(result, "speak")
    }

    private fun checkResult(result: Int, method: String) {
        // A nonzero code is only logged, and nothing retries.
        if (result != 0) {
            Logger.i("checkResult", "error code :$result method:$method")
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background;
     * the value is used the next time getSpeechParams runs.
     */
    fun setPlayState(key: String, value: Int) {
        val editor = sharedPreferences!!.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getPlayState(key: String): Int {
        // voice_type defaults to 3, and every other key defaults to 5.
        return if (key == "voice_type") {
            sharedPreferences!!.getInt(key, 3)
        } else sharedPreferences!!.getInt(key, 5)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.i(TAG, "onDestroy  销毁了")
        // tts is stopped and shut down only if it was set.
        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }
        mPlayer?.stop()
        synthesizer!!.stop()
        synthesizer!!.release()
    }

    /**
     * Returned by onBind; the reader's connection takes this service from it.
     */
    inner class MyBinder : Binder() {
        fun getService(): ReadAloudService = this@ReadAloudService
    }

    /**
     * Progress callbacks for the platform TextToSpeech path. onDone sends the same request as
     * toGetText (what 2008, arg1 1), and errors are ignored.
     */
    var utterance: UtteranceProgressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            Logger.i(TAG, "开始播放......")
        }

        override fun onDone(utteranceId: String?) {
            Logger.i(TAG, "播放结束......")
            if (QUtils.handlers["read"] != null) {
                val message = Message.obtain()
                message.what = 2008
                message.arg1 = 1
                QUtils.handlers["read"]!!.sendMessage(message)
            }
        }

        override fun onError(utteranceId: String?) {}
    }
}
