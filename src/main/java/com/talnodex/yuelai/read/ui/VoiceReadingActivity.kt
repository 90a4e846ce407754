/*
 * Runs the read-aloud settings screen, which keeps speed, pitch, volume and voice type in the
 * "read" SharedPreferences. On create, it loads the saved values into the controls, wires up the
 * listeners and starts `ReadAloudService`. Each later change stores the new value and re-sends the
 * same service intent with extra type "setting". The finish button sends "exit", stops the service
 * and returns result 4002; tapping the empty area returns 4001. `getParameter` must run before
 * `initView`, because the listeners rely on the preferences it opens.
 */
package com.talnodex.yuelai.read.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnodex.yuelai.R
import com.talnodex.yuelai.services.ReadAloudService
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.StatusBarUtil

class VoiceReadingActivity : BaseActivity() {
    /**
     * Created in `initView` and reused for every start and stop, so its "type" extra holds
     * whatever was put last.
     */
    var bindRead: Intent? = null
    /**
     * Assigned in `getParameter`; `getPlayState` and `saveParamStartService` dereference it with
     * `!!`.
     */
    private var sharedPreferences: SharedPreferences? = null
    private val TAG = "VoiceReadingActivity"
    override fun getStateView(): View? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.voice_reading_activity)
        getParameter()
        initView()
    }

    /**
     * 初始化参数
     */
    private fun getParameter() {
        sharedPreferences = getSharedPreferences("read", Context.MODE_PRIVATE)
        //语速
        val voiceIntVoice = getPlayState("voice_speed")
        //音调
        val voiceIntSound = getPlayState("voice_sound")
        val seekBar = findViewById<View>(R.id.pb_voice) as SeekBar
        // Progress is restored before `initView` attaches the listener, so loading the saved speed
        // does not trigger a save or a service restart.
        seekBar.progress = voiceIntVoice
        val tv_tone_num = findViewById<View>(R.id.tv_tone_num) as TextView
        tv_tone_num.text = voiceIntSound.toString()
        //音量
        val voiceIntVolume = getPlayState("voice_volume")
        //音色
        val voiceIntType = getPlayState("voice_type")
        val tv_volume_num = findViewById<View>(R.id.tv_volume_num) as TextView
        tv_volume_num.text = voiceIntVolume.toString()
        var index = 0
        // Maps the stored voice codes 0, 1, 3, 4 to radio positions 0..3. For example, the default
        // code 3 selects the third child; any unknown code falls back to the first child.
        when (voiceIntType) {
            0 -> {}
            1 -> index = 1
            3 -> index = 2
            4 -> index = 3
            else -> {}
        }
        //设置选中状态
        val group = findViewById<View>(R.id.group_view) as RadioGroup
        // This relies on the children of `group_view` being ordered to match the codes above.
        val rb = (findViewById<View>(R.id.group_view) as RadioGroup).getChildAt(index)
        group.check(rb.id)
    }

    private fun initView() {
        StatusBarUtil.setFullScreen(mActivity, 1)
        /**
         * 音调
         */
        findViewById<TextView>(R.id.tone_top).setOnClickListener(MyClick(1))
        findViewById<TextView>(R.id.tone_down).setOnClickListener(MyClick(2))
        findViewById<TextView>(R.id.tone_default).setOnClickListener(MyClick(3))

        /**
         * 音量
         */
        findViewById<TextView>(R.id.tv_volume_top).setOnClickListener(MyClick(1))
        findViewById<TextView>(R.id.tv_volume_down).setOnClickListener(MyClick(2))
        findViewById<TextView>(R.id.tv_volume_default).setOnClickListener(MyClick(3))
        /**
         * 音色选择
         */
        (findViewById<View>(R.id.tv_girl_voice) as RadioButton).setOnClickListener(MyClick(0))
        (findViewById<View>(R.id.tv_man_voice) as RadioButton).setOnClickListener(MyClick(1))
        (findViewById<View>(R.id.tv_man_emotion_voice) as RadioButton).setOnClickListener(MyClick(3))
        (findViewById<View>(R.id.tv_emotion_girl_voice) as RadioButton).setOnClickListener(MyClick(4))
        /**
         * 完成
         */
        (findViewById<View>(R.id.tv_end_voice) as TextView).setOnClickListener(MyClick())
        /**
         * 点击空白区域返回
         */
        (findViewById<View>(R.id.root_layout) as ConstraintLayout).setOnClickListener(MyClick())
        val seekBar = findViewById<View>(R.id.pb_voice) as SeekBar

        // Every progress change, including each step while dragging, writes the preference and
        // re-sends the intent to the service.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                saveParamStartService("voice_speed", progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // The first start carries no "type" extra.
        bindRead = Intent(mActivity, ReadAloudService::class.java)
        startService(bindRead)
    }

    /**
     * 公共点击事件  arg 只表示点击的音量和音调状态  1 增加状态  2 减少状态3 默认状态
     */
    override fun click(v: View?, arg: Int) {
        // A null view throws here.
        when (v!!.id) {
            R.id.root_layout -> {
                setResult(4001)
                finish()
            }
            R.id.tone_default, R.id.tone_top, R.id.tone_down -> {
                //直接修改本地音调
                val value = getPlayState("voice_sound")
                // Any `arg` other than 1 or 2 resets the pitch to 5 (the default button sends 3).
                // Up is capped at 15 and down floored at 1, so saved 15 plus up stays 15.
                var setValue = 5
                if (arg == 1) {
                    setValue = value + 1
                    if (setValue > 15) setValue = 15
                } else if (arg == 2) {
                    setValue = value - 1
                    if (setValue < 1) setValue = 1
                }
                val tv_tone_num = findViewById<View>(R.id.tv_tone_num) as TextView
                tv_tone_num.text = setValue.toString()
                //保存本地重新启动服务立即生效
                saveParamStartService("voice_sound", setValue)
            }
            R.id.tv_girl_voice, R.id.tv_man_voice, R.id.tv_man_emotion_voice, R.id.tv_emotion_girl_voice -> saveParamStartService(
                "voice_type",
                arg
            )
            R.id.tv_end_voice -> exitVoice()
            R.id.tv_volume_default, R.id.tv_volume_top, R.id.tv_volume_down -> {
                //直接修改本地音量
                val value = getPlayState("voice_volume")
                // Volume follows the same rules as pitch, but up is capped at 13 instead of 15.
                var setValue = 5
                if (arg == 1) {
                    setValue = value + 1
                    if (setValue > 13) setValue = 13
                } else if (arg == 2) {
                    setValue = value - 1
                    if (setValue < 1) setValue = 1
                }
                val tv_volume_num = findViewById<View>(R.id.tv_volume_num) as TextView
                tv_volume_num.text = setValue.toString()
                //保存本地重新启动服务立即生效
                saveParamStartService("voice_volume", setValue)
            }
        }
    }

    /**
     * 参数保存并启动服务
     */
    private fun saveParamStartService(key: String, value: Int) {
        // The value is written asynchronously with `apply`; the intent is then marked "setting"
        // and started again, which delivers it to the service once more.
        val editorLocal = sharedPreferences!!.edit()
        editorLocal.putInt(key, value)
        editorLocal.apply()
        bindRead!!.putExtra("type", "setting")
        startService(bindRead)
    }

    private fun getHttpVoice() {
        val voiceSpeed = 5
        val voiceSound = 5
        val voiceVolume = 5
        val voiceType = 1
        val voiceSource = 3
        Logger.i(
            TAG,
            "请求地址：https://ai.baidu.com/aidemo?" +
                    "type='tns'&" +
                    "spd='" + voiceSpeed + "'&" +
                    "pit='" + voiceSound + "'&" +
                    "vol='" + voiceVolume + "'&" +
                    "dt='" + voiceType + "'&" +
                    "per='" + voiceSource + "'&" +
                    "tex='" + "开始的开始,我们还是孩子，最后的最后开始的开始,我是孩子，最后的始的开始,我们还是孩子，最后的最后" + "'"
        )
        val player = MediaPlayer()
        player.setDataSource("https://ai.baidu.com/aidemo?" +
                "type='tns'&" +
                "spd='" + voiceSpeed + "'&" +
                "pit='" + voiceSound + "'&" +
                "vol='" + voiceVolume + "'&" +
                "dt='" + voiceType + "'&" +
                "per='" + voiceSource + "'&" +
                "tex='" + "开始的开始,我们还是孩子，最后的最后开始的开始,我是孩子，最后的始的开始,我们还是孩子，最后的最后" + "'")
        player.start()
    }

    /**
     * 获取保存音色参数
     *
     * @param key 获取0普通女生 1普通男生 3情感男生 4情感女生
     */
    fun getPlayState(key: String): Int {
        // `voice_type` defaults to 3 when unsaved; every other key defaults to 5.
        return if (key == "voice_type") sharedPreferences!!.getInt(
            key,
            3
        ) else sharedPreferences!!.getInt(
            key, 5
        )
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.anim_down_top, R.anim.anim_top_down)
    }

    /**
     * 退出语音并关闭服务
     */
    private fun exitVoice() {
        //注销service
        if (bindRead != null) {
            // The "exit" command is delivered through `startService` before `stopService` is
            // called on the same intent.
            bindRead!!.putExtra("type", "exit")
            startService(bindRead)
            stopService(bindRead)
        }
        // The result code 4002 lets the caller tell finishing apart from a tap on the empty area,
        // which returns 4001.
        setResult(4002)
        finish()
    }
}
