/*
 * Runs the book reader screen. It takes the BookBean passed in the intent, picks up the site rule,
 * and loads the chapter list from the local cache or through GetBookDirRunnable. Chapter text is
 * loaded on background threads and drawn by DrawView onto the BookPageWidget. Page-turn gestures,
 * the top, bottom and settings panels, the web-page mode, timer-driven auto reading, read-aloud
 * through ReadAloudService, reward-video ad removal, bookmarks and the shelf prompt all read and
 * change the same readData, mChapterList and readBook flags. setReaderView must run before any
 * code that touches drawView or bookWidget, and progress is written back in onPause and finish.
 */
package com.talnodex.yuelai.read.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.AdvBean
import com.talnodex.yuelai.bean.AllAdvBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.ReadBook
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.read.bean.ReadConfig
import com.talnodex.yuelai.read.view.BookPageWidget
import com.talnodex.yuelai.read.view.DrawView
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.services.ReadAloudService
import com.talnodex.yuelai.ui.activity.FontsDownloadActivity
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.NewWebView
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.activity.WebsiteListActivity
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.CustomRoundAngleImageView
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.LoadDialogFragment
import com.talnodex.yuelai.utils.BrightnessTools
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmRewardVideoAd
import com.sjm.sjmsdk.ad.SjmRewardVideoAdListener

import kotlinx.android.synthetic.main.activity_book_read.*

import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class BookReadActivity : BaseActivity() {
    /**
     * Assigned only in setReaderView, so every method that uses these two depends on initReadView
     * having run first.
     */
    internal lateinit var bookWidget: BookPageWidget
    internal lateinit var drawView: DrawView

    var TAG = BookReadActivity::class.java.name

    private var anim_top_out: Animation? = null
    private var anim_bottom_out: Animation? = null
    private var anim_bottom_in: Animation? = null
    private var anim_top_in: Animation? = null
    private var anim_chapter_in: Animation? = null
    private var anim_chapter_out: Animation? = null
    /**
     * Holds the session flags the handlers share: isMenuShow decides what the next center tap
     * does, voice_start and voice_under gate page turns during read-aloud, and readState 1 lets
     * nextPage skip the chapter-gate check.
     */
    var readBook = ReadBook()
    /**
     * The book being read. chapter_index, page_index and read_type change while reading, and
     * addReadRecord writes them back to the shelf and history tables.
     */
    var readData = BookBean()
    var mWebRule = WebsiteRuleBean()
    /**
     * Filled by initData from the cache or by the directory runnable. Its positions are the
     * chapter indices used by readData.chapter_index, sb_chapter_plan and
     * drawView.getChapterIndex().
     */
    var mChapterList: MutableList<Chapter> = ArrayList()
    /**
     * These request codes are matched in onActivityResult, which also handles 2009 and 4000 as
     * literals.
     */
    val REQUEST_LOGIN = 201
    val REQUEST_VIP = 203
    val REQUEST_VIDEO = 204
    val REQUEST_CHANGE_SOURCE = 205
    val REQUEST_UPDATE_CHAPTER = 206

    private var loadDialog: DialogFragment? = null
    /**
     * Stays 0 unless initAdvHeight sets it. It is subtracted from the page height, so with a 1920
     * px screen, a 60 px status bar and 0 here, initPage gets 1980.
     */
    private var advHeight: Int = 0

    /**
     * The order matters: index 0 is book_tv_slide2 and index 1 is book_tv_slide1. The index is
     * what setSlideMode stores as the page mode.
     */
    private lateinit var tvSlides: Array<TextView?>
    private var advertisingBean: AdvBean? = null


    var adBean: AllAdvBean? = null

    var hyperspaceJumpAnimation: Animation? = null

    /**
     * Null until the first listen request binds ReadAloudService. onDestroy uses non-null to
     * decide whether to stop and unbind.
     */
    var bindRead: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_read)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // Shows the full-screen loading dialog before any data is read, so it covers the screen
        // while chapters load.
        showDialog()

        readData = intent.getSerializableExtra("book") as BookBean
        Logger.i("1111111111", readData.toString())
        // Request state 1 re-resolves the source through updateReadData and a background task.
        // This branch does not call initReadView itself.
        if (intent.getIntExtra("request_state", 0) == 1) {
            updateReadData()
        } else {
            mWebRule = CatchUtils.getOneRule(readData.web_id, "book")
            if (readData.web_url == "") {
                readData.web_url = mWebRule.url
            }
            readData.web_url = readData.web_url + readData.web_add_url
            initReadView()
        }
    }

    /**
     * The order is required. initSetAd decides readIsAd before setReaderView hands it to drawView,
     * initView creates drawView before initData loads text into it, and the panels are hidden
     * last.
     */
    internal fun initReadView() {
        initSetAd()
        initView()
        hideAd()
        initData()
        hideReadSetting()

    }

    private fun initView() {

        setAnimation()

        bindView()

        setReaderView()

        setWebView()

    }

    private fun showDialog() {
        // Any previous dialog is dismissed first, so only one loading dialog is shown at a time.
        // Exceptions from showing it are only logged.
        try {
            if (loadDialog != null) {
                loadDialog!!.dismiss()
            }
            loadDialog = LoadDialogFragment()
            loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
            loadDialog!!.show(
                supportFragmentManager,
                ""
            )
        } catch (e: Exception) {
            Logger.i(TAG, "显示动画异常")
        }
    }

    internal fun closeDialog() {

        if (loadDialog != null)
            loadDialog!!.dismiss()
    }

    private fun showLoadLayout() {
        // Shows the loading animation while the web page loads. onPageFinished in setWebView hides
        // it again.
        layout_book_load.visibility = View.VISIBLE
        layout_book_load.start()
    }


    private fun setAnimation() {
        anim_top_in = AnimationUtils.loadAnimation(this, R.anim.read_top_in)
        anim_top_out = AnimationUtils.loadAnimation(this, R.anim.read_top_out)
        anim_bottom_in = AnimationUtils.loadAnimation(this, R.anim.read_bottom_in)
        anim_bottom_out = AnimationUtils.loadAnimation(this, R.anim.read_bottom_out)
        anim_chapter_in = AnimationUtils.loadAnimation(this, R.anim.chapter_in)
        anim_chapter_out = AnimationUtils.loadAnimation(this, R.anim.chapter_out)
    }

    /**
     * Styles the controls, wires every click to click(), builds the slide-mode and theme rows, and
     * shows the saved line space. The integers passed here line up with the arg branches in
     * click(): 0, 1 and 2 for font size, 1, 2 and 3 for line space, and the tvSlides index for
     * page mode.
     */
    private fun bindView() {
        read_change.background = QUtils.getGradientDrawable(this, 2, R.color.color_67)
        read_url.background = QUtils.getGradientDrawable(this, 2, R.color.color_3a3)
        //监听
        tv_book_back.setOnClickListener(MyClick())
        removeAdText.setOnClickListener(MyClick())
        book_tv_more.setOnClickListener(MyClick())
        book_tv_direct.setOnClickListener(MyClick())
        book_tv_night.setOnClickListener(MyClick())
        book_tv_setting.setOnClickListener(MyClick())
        book_tv_tvSizeReduce.setOnClickListener(MyClick(0))
        book_tv_tvSizePlus.setOnClickListener(MyClick(1))
        book_tv_tvSizeNormal.setOnClickListener(MyClick(2))
        // tv_top_chapter passes 1, which chapterChange turns into −1 (the previous chapter).
        // tv_bottom_chapter passes 2, which moves forward one chapter.
        tv_top_chapter.setOnClickListener(MyClick(1))
        tv_bottom_chapter.setOnClickListener(MyClick(2))

        read_change.setOnClickListener(MyClick())
        remove_ad.setOnClickListener(MyClick())
        ad_click.setOnClickListener(MyClick())

        tv_change_source.setOnClickListener(MyClick())
        tv_bookmark.setOnClickListener(MyClick())
        tv_listen_book.setOnClickListener(MyClick())

        book_tv_loading.setOnClickListener(MyClick())

        tv_voluntarily_read.setOnClickListener(MyClick())

        // The minus button adds 1 and the plus button adds −1 because controlRead adds arg to the
        // interval in seconds. A longer interval means slower page turns.
        tv_minus_time.setOnClickListener(MyClick(1))
        tv_add_time.setOnClickListener(MyClick(-1))
        tv_end_read.setOnClickListener(MyClick())

        read_no_data.setOnClickListener(MyClick())

        book_iv_lineSpace1.setOnClickListener(MyClick(1))
        book_iv_lineSpace2.setOnClickListener(MyClick(2))
        book_iv_lineSpace3.setOnClickListener(MyClick(3))

        tv_system_bright.setOnClickListener(MyClick())

        change_typeface.setOnClickListener(MyClick())
        no_data_change.setOnClickListener(MyClick())

        remove_ad.background = QUtils.getGradientDrawable(mActivity, 15, R.color.btransparent50)
        no_data_change.background = QUtils.getGradientDrawable(mActivity, 13, R.color.transparent, 1, R.color.color_97)

        book_tv_line.text = ReadConfig.getLineSpace().toString()
        tvSlides = arrayOf(
            book_tv_slide2,
            book_tv_slide1,
            book_tv_slide3,
            book_tv_slide4
        )
        for ((i, tv) in tvSlides.withIndex()) {
            tv!!.setOnClickListener(MyClick(i))
        }

        val layoutParams = LinearLayout.LayoutParams(
            QUtils.dip2px(mActivity, 35f),
            QUtils.dip2px(mActivity, 35f)
        )

        layoutParams.setMargins(0, 0, QUtils.dip2px(mActivity, 15f), 0)

        // Adds one thumbnail per entry in ReadConfig.arrBgDrawable. The loop variable i is a fresh
        // value on each pass, so each click listener applies its own background, switches night
        // mode off, updates the night icon and redraws.
        for (i in 0 until ReadConfig.arrBgDrawable.size) {
            val imageView = LayoutInflater.from(mActivity).inflate(R.layout.common_read_theme_item, null) as CustomRoundAngleImageView
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    changeReadBg(i)
                    ReadConfig.setNightLight(false)
                    setNight(ReadConfig.getNight())
                    drawView.refresh()
                }
            })
            imageView.setImageDrawable(getDrawable(ReadConfig.arrBgDrawable[i]))
            read_theme_layout.addView(imageView, layoutParams)
        }

    }

    /**
     * Creates drawView with the current advHeight, links it to the page widget and restores the
     * saved page mode and brightness. The battery and time receiver registered here is
     * unregistered in onDestroy.
     */
    private fun setReaderView() {
        bookWidget = read_widget
        drawView = DrawView(this, advHeight)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_TIME_TICK)
        registerReceiver(myReceiver, filter)

        bookWidget.setTouchListener(touchListener)
        bookWidget.setCurPage(ReadConfig.getBgBitmap())
        // Page height is the screen height plus the status bar minus advHeight, the same formula
        // changeReadBg uses.
        bookWidget.initPage(ScreenUtils.getHeight(mActivity) + ScreenUtils.getStateHeight() - advHeight)
        drawView.setPageWidget(bookWidget)
        // readIsAd must already be set by initSetAd when this runs.
        drawView.setShowAdState(readIsAd)
        drawView.initState()

        //阅读模式
        setSlideMode(ReadConfig.getPageMode())

        //屏幕亮度
        val brightness = BrightnessTools.getScreenBrightness(mActivity)
        // The slider starts at the current screen brightness, and every change, even mid-drag, is
        // applied at once.
        book_pb.setProgress(brightness)
        chapter_change_layout.background = QUtils.getGradientDrawable(mActivity, 5, R.color.transparent50)

        //拖动调节屏幕亮度
        book_pb.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            //移动中一直回调
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                BrightnessTools.setBrightness(mActivity, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    /**
     * Sets up web_read for the web-page mode reached through changeReadPage.
     */
    private fun setWebView() {
        // mixedContentMode exists from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 21) {
            web_read.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        val webSettings = web_read.settings
        webSettings.layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.blockNetworkImage = false
        webSettings.domStorageEnabled = true

        web_read.webChromeClient = WebChromeClient()
        web_read.isVerticalScrollBarEnabled = false
        web_read.isHorizontalScrollBarEnabled = false

        web_read.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load http and https links itself. Any other
                // scheme, for example "tel:", returns true and is dropped, so nothing opens.
                return if (url.startsWith("http:") || url.startsWith("https:")) {
                    false
                } else {
                    true
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Ends the loading animation started by showLoadLayout once the chapter page has
                // loaded.
                layout_book_load.cancel()
                layout_book_load.visibility = View.GONE
            }
        }
    }

    /**
     * The activity only sees touches that no child view consumed. A down event there is logged and
     * not handled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_DOWN) {
            Logger.i(TAG, "屏幕点击了...")
            return false
        }
        return super.onTouchEvent(event)
    }

    /**
     * The cache lookup runs off the main thread. A nonzero cache id loads the cached chapter list.
     * An empty list triggers a full directory fetch that also opens the book. Otherwise the saved
     * chapter opens directly, so 120 cached chapters give a seek-bar max of 119.
     */
    private fun initData() {
        // 查询缓存
        Thread {
            val cache = SqlDataUtils.selectCacheByName(readData.name, 1)
            if (cache.id.toInt() != 0) {
                mChapterList = SqlDataUtils.selectChapterCacheList(cache.id.toInt())
            }
            if (mChapterList.size == 0) {
                getBookDir()
            } else {
                sb_chapter_plan.max = mChapterList.size - 1
                sb_chapter_plan.progress = readData.chapter_index
                // readData.chapter_index must be a valid position in the cached list, or this
                // lookup throws on the worker thread.
                getReadText(mChapterList[readData.chapter_index].chapter_url, readData.chapter_index, true)
            }
        }.start()

        // Ten seconds after opening, the directory is fetched again with openBook false,
        // refreshing the list without reopening the book. A retry through read_no_data schedules
        // this again.
        Handler().postDelayed({
            getBookDir(false)
        }, 10000)

        sb_chapter_plan.setOnSeekBarChangeListener(ChapterPlanSeekListener(this))
    }

    /**
     * The seek bar's listener. Progress changes set in code, such as in initData and
     * scrollComplete, also reach onProgressChanged, so they go through changeChapter too.
     */
    internal inner class ChapterPlanSeekListener(private val changeActivity: BookReadActivity) : OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            changeActivity.changeChapter(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {

        }
    }

    /**
     * Dispatches every click wired in bindView. For views that share a branch, arg tells them
     * apart.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.book_tv_loading -> downloadChapter()
            R.id.tv_listen_book -> startHearBook()

            R.id.tv_voluntarily_read -> openVoluntarilyRead()
            R.id.tv_add_time, R.id.tv_minus_time -> controlRead(arg)
            R.id.tv_bookmark -> addBookmark()
            R.id.tv_change_source, R.id.no_data_change -> changeSource()
            R.id.read_change -> changeReadPage()
            R.id.ad_click, R.id.remove_ad, R.id.removeAdText -> {
                Logger.i("111111", "removeAd")
                removeAd()
            }
            R.id.tv_top_chapter, R.id.tv_bottom_chapter -> chapterChange(arg)
            R.id.book_tv_tvSizeReduce, R.id.book_tv_tvSizeNormal, R.id.book_tv_tvSizePlus -> setFontSize(arg)
            R.id.book_tv_direct -> chapterCatalog()
            R.id.book_tv_setting -> settingLayout()
            R.id.book_tv_night -> setNight()
            R.id.book_iv_lineSpace1, R.id.book_iv_lineSpace2, R.id.book_iv_lineSpace3 -> setReadSpace(arg)
            R.id.book_tv_slide1, R.id.book_tv_slide2, R.id.book_tv_slide3, R.id.book_tv_slide4 -> setSlideMode(arg)
            R.id.web_read -> showReadSetting()
            R.id.tv_book_back -> {
                // addToShelf returns true only when the book needs no prompt. Otherwise its dialog
                // finishes the activity itself.
                if (addToShelf()) {
                    setResult(2005)
                    finish()
                }
            }
            R.id.tv_end_read -> outVolRead()
            R.id.tv_system_bright -> setSystemBright()
            // The no-data view retries the whole load.
            R.id.read_no_data -> initData()
            R.id.change_typeface -> changeTypeface()
        }
    }

    private fun changeTypeface() {
        // Saves the current page so that showTopRead can page forward to it when
        // FontsDownloadActivity returns with 2009.
        readData.page_index = drawView.pageNum
        startActivityForResult(Intent(mActivity, FontsDownloadActivity::class.java), 2009)
        hideReadSetting()
    }

    private fun showVoiceView() {
        hideReadSetting()
        // VoiceReadingActivity reports back under 4000. Result 4001 keeps read-aloud running and
        // 4002 stops it.
        startActivityForResult(Intent(mActivity, VoiceReadingActivity::class.java), 4000)
        overridePendingTransition(R.anim.anim_down_top, R.anim.anim_top_down)
    }

    /**
     * The first tap only binds the service. The text for speaking is first sent on a later tap or
     * through message 2008. Setting isMenuShow to true after hiding the menu makes the next center
     * tap open the voice controls instead of the menu.
     */
    private fun startHearBook() {
        ToastUtils.showMessage(mActivity, "启动听书")


        //开启后台服务文本播放
        if (bindRead == null) {
            bindRead = Intent(mActivity, ReadAloudService::class.java)
            bindService(bindRead, sconnection, Context.BIND_AUTO_CREATE)
        }else{
            bindRead!!.putExtra("type","read")
            readBook.content = drawView.readText
            val text = getVoiceReadText()
            Logger.i("ReadAloudService","启动播放："+text)
            bindRead!!.putExtra("text",text)
            bindRead!!.putExtra("start",1)
            startService(bindRead)
        }


        readBook.content = drawView.readText
        readBook.voice_start = true
        hideReadSetting()
        readBook.isMenuShow = true
    }

    private var mService: ReadAloudService? = null

    /**
     * On connection, the binder is cast to ReadAloudService.MyBinder and onStartCommand is called
     * directly with an empty Intent.
     */
    var sconnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Logger.i("sconnection", "已绑定Service")
            mService = (service as ReadAloudService.MyBinder).getService() // 获取 service 对象
            mService!!.onStartCommand(Intent(), 0, 0) // 启动服务
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.i("sconnection", "已断开Service")
        }
    }

    private fun getVoiceReadText(): String {
        //朗读语音
        var text = " "

        var start = drawView.readLineSite + readBook.voice_index //开始位置
        var end = readBook.content!!.size// 结束位置

        for (i in start until readBook.content!!.size) {
            var line = readBook.content!![i]

            if (FontUtils.countStr(line) > 30 || line == " ") {
                if (i != 0) {
                    readBook.voice_index = 1
                    end = i
                    break
                }
            } else {
                readBook.voice_index = 0
                val count = FontUtils.countStr(line)
                if (5 <= count && 19 >= count && i != start) {
                    end = i
                    break
                }
                text += line
            }

        }
        if (end == 0) {
            end = readBook.content!!.size
        }
        println("当前开始位置$start" + "   结束位置：$end")
        // Tells drawView which lines the spoken chunk covers.
        drawView.setShowLineSite(start, end)
        return text
    }

    /**
     * 显示阅读设置界面
     */
    private fun settingLayout() {
        book_layout_top.startAnimation(anim_top_out)
        book_layout_bottom.startAnimation(anim_bottom_out)
        book_layout_top.visibility = View.GONE
        book_layout_bottom.visibility = View.GONE
        book_layout_setting.startAnimation(anim_bottom_in)
        book_layout_setting.visibility = View.VISIBLE
    }

    private fun chapterCatalog() {
        val intent = Intent(mActivity, ReadBookChapterActivity::class.java)
        // readData.chapter_index is synced from drawView first, so the catalog opens at the
        // chapter being read. The chosen index returns under REQUEST_UPDATE_CHAPTER.
        readData.chapter_index = drawView.currentPosition
        intent.putExtra("data", readData)
        intent.putExtra("type", "book")
        startActivityForResult(intent, REQUEST_UPDATE_CHAPTER)
        overridePendingTransition(R.anim.chapter_in, 0)
        hideReadSetting()

    }

    private fun setNight() {
        ReadConfig.changeNightLight()
        setNight(ReadConfig.getNight())
        drawView.refresh()
    }

    /**
     * Arg 0 shrinks the font, 1 enlarges it and any other value restores the default. ReadConfig
     * returns false when the size did not change, which gives a toast at the limits for shrink and
     * enlarge only. The page is laid out again only after a real change, keeping the current
     * position.
     */
    private fun setFontSize(arg: Int) {
        var isSetSize = false
        if (arg == 0) {
            isSetSize = ReadConfig.reduceTvSize()
        } else if (arg == 1) {
            isSetSize = ReadConfig.plusTvSize()
        } else {
            isSetSize = ReadConfig.normalTvSize()
        }
        if (arg == 0 && ! isSetSize) {
            ToastUtils.showMessage(mActivity, "字体不能再小啦~")
        } else if (arg == 1 && ! isSetSize) {
            ToastUtils.showMessage(mActivity, "字体不能再大啦~")

        }
        if (isSetSize) {
            book_tv_tvSize.text = "" + ReadConfig.getTvSize()
            drawView.changeSize(drawView.currentPosition, true)
        }
    }

    /**
     * The line space moves in steps of 4 within 20 to 60. Example: 24 drops to 20, then 20−4=16 is
     * refused with a toast. 56 rises to 60, then 64 is refused. Arg 3 resets to 25. The label
     * shows the float, such as "25.0", and the page is redrawn only when setSpace reports a
     * change.
     */
    private fun setReadSpace(arg: Int) {
        var size = ReadConfig.getLineSpace()
        if (arg == 1) {
            if (size - 4 < 20) {
                ToastUtils.showMessage(mActivity, "间距不能再小啦~")
            } else {
                size -= 4
            }
        } else if (arg == 2) {
            if (size + 4 > 60) {
                ToastUtils.showMessage(mActivity, "间距不能再大啦~")
            } else {
                size += 4
            }
        } else if (arg == 3) {
            size = 25f
        }
        book_tv_line.text = size.toString()
        if (ReadConfig.setSpace(size.toInt())) {
            drawView.changeSize(drawView.currentPosition, true)
        }
    }


    /**
     * Saves the theme and background, then rebuilds the page widget with the new bitmap at the
     * same height before redrawing.
     */
    private fun changeReadBg(arg: Int) {
        ReadConfig.setTheme(arg)
        ReadConfig.setBgBitmap(arg)
        bookWidget.setCurPage(ReadConfig.getBgBitmap())
        bookWidget.initPage(ScreenUtils.getHeight(mActivity) + ScreenUtils.getStateHeight() - advHeight)

        drawView.refresh()
    }

    /**
     * Arg 1 means the previous chapter and anything else the next one. At the first or last
     * chapter the index check returns and nothing loads.
     */
    private fun chapterChange(arg: Int) {
        var i = 1
        if (arg == 1) {
            i = -1
        }
        if (readData.chapter_index + i !in mChapterList.indices) return
        readData.chapter_index = readData.chapter_index + i
        getReadText(mChapterList[readData.chapter_index].chapter_url, readData.chapter_index, true)
    }

    /**
     * Saves the page, then offers a reward video. adsTime is shown in minutes, so 1800 shows 30.
     * Only position 1 requests the ad, and QUtils.initBean must not be null.
     */
    private fun removeAd() {
        readData.page_index = drawView.pageNum
        var bean = QUtils.initBean!!
        GetDialog.commonConfirmPop(mActivity, "去广告", "看一条小视频，${bean.adsTime / 60}分钟无广告打扰",
                object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        if (position == 1) {
                            requestRewardAd()
                        }
                    }
                })
    }

    /**
     * 请求激励广告
     */
    var isload = false

    lateinit var sjmRewardVideoAd: SjmRewardVideoAd

    private fun requestRewardAd() {
        if (isload) {
            return
        }
        isload = true
        sjmRewardVideoAd = SjmRewardVideoAd(mActivity, "REWARD_VIDEO_AD_ID", object : SjmRewardVideoAdListener {
            override fun onSjmAdLoaded(adsId: String?) {
                isload = false
                //广告拉取成功后调用展示的方法
                sjmRewardVideoAd.showAD(mActivity)
            }

            // On reward, the current epoch second is recorded, ads are turned off and userIsVip
            // rebuilds the reader without the ad area.
            override fun onSjmAdReward(rewardId: String?) {
                ToastUtils.showMessage(mActivity, "看视频完成~!")
                CatchUtils.lookAdTime(Date().time / 1000)
                readIsAd = false
                userIsVip()
            }

            override fun onSjmAdVideoComplete() {

            }

            override fun onSjmAdExpose() {

            }

            override fun onSjmAdVideoCached() {
                //视频缓存完成回调
                isload = false
            }

            override fun onSjmAdTradeId(tradeId: String?, adsId: String?, isVerified: Boolean) {

            }

            //广告被结束播放（点击关闭按钮，关闭当前页面）
            override fun onSjmAdClose() {
                isload = false
            }

            override fun onSjmAdClick() {

            }

            override fun onSjmAdShow() {

            }

            //广告加载失败
            override fun onSjmAdError(error: SjmAdError?) {
                isload = false
            }

            override fun onSjmAdShowError(error: SjmAdError?) {
                isload = false
            }
        })
        sjmRewardVideoAd.loadAd()
    }

    /**
     * 网页小说切换
     * */
    internal fun changeReadPage() {
        if (readData.read_type) {
            read_widget.visibility = View.GONE
            web_read.visibility = View.VISIBLE
            web_read.loadUrl(mChapterList[drawView.getChapterIndex()].chapter_url)

            book_layout_top.visibility = View.VISIBLE
            book_layout_bottom.visibility = View.GONE

            read_change.text = "净化"
            book_tv_night.visibility = View.GONE
            tv_listen_book.visibility = View.INVISIBLE
            tv_bookmark.visibility = View.INVISIBLE
            showLoadLayout()

        } else {

            read_widget.visibility = View.VISIBLE
            web_read.visibility = View.GONE
            read_change.text = "网页"
            tv_listen_book.visibility = View.VISIBLE
            tv_bookmark.visibility = View.VISIBLE
        }
        readData.read_type = !readData.read_type

        CatchUtils.setReadModel(readData.read_type)
    }

    /**
     * 切换源
     */
    private fun changeSource() {
        val intent = Intent(mActivity, WebsiteListActivity::class.java)

        intent.putExtra("bookName", readData.name)
        intent.putExtra("web_id", mWebRule.id)
        intent.putExtra("type", "book")
        startActivityForResult(intent, REQUEST_CHANGE_SOURCE)
        overridePendingTransition(R.anim.chapter_in, 0)
    }

    /**
     * 下载全本
     */
    private fun downloadChapter() {
        if (SqlDataUtils.selectCacheByUrl(readData)) {
            val intent = Intent(mActivity, CatchService::class.java)
            intent.putExtra("name", readData.name)
            intent.putExtra("web_id", readData.web_id)
            startService(intent)

        } else {
            readData.book_read_type = 1
            val id = SqlDataUtils.addCacheBook(readData)

            if (id > 0) {
                for (i in 0 until mChapterList.size) {
                    val chapter = mChapterList[i]
                    val bean = ChapterCacheBean()
                    bean.b_id = id
                    bean.url = chapter.chapter_url
                    bean.c_name = chapter.name
                    bean.c_index = i
                    Thread(DownloadChapterRunnable(bean)).start()
                }

                val intent = Intent(mActivity, CatchService::class.java)
                intent.putExtra("name", readData.name)
                intent.putExtra("web_id", readData.web_id)
                startService(intent)
            }
        }
        ToastUtils.showMessage(this, "下载中...")
    }

    /**
     * The auto page-turn task. It is null whenever auto reading is off or is being rescheduled.
     */
    var task: TimerTask? = null

    /**
     * 开启自动阅读
     */
    private fun openVoluntarilyRead() {
        pb_reading.visibility = View.VISIBLE
        automatic_reading = true
        hideReadSetting()
        readBook.isMenuShow = true
        tv_speed_num.text = automatic_time.toString()
        setTimer()

        ToastUtils.showMessage(mActivity, "启动自动阅读")
    }

    /**
     * 自动阅读相关操作
     * */

    var automatic_reading = false        //自动阅读状态
    /**
     * Interval in seconds between automatic page turns. controlRead keeps it at 5 or more.
     */
    var automatic_time = 20       //自动阅读速度 默认20 s

    var mTimer: Timer? = null

    /**
     * Adds arg seconds to the interval, with a floor of 5, so 20 with the plus button (−1) becomes
     * 19, and 5 becomes 4 then 5 again. A cancelled TimerTask cannot be scheduled again, so the
     * task is nulled and setTimer builds a new one. This needs task to be set, which means auto
     * reading is active.
     */
    private fun controlRead(arg: Int) {
        automatic_time += arg
        if (automatic_time < 5) {
            automatic_time = 5
        }
        this@BookReadActivity.runOnUiThread {
            task!!.cancel()
            task = null
            tv_speed_num.text = automatic_time.toString()
            setTimer()
        }
    }

    /**
     * True means the next tap turns system auto-brightness on.
     */
    private var isSystemBrig = true

    private fun setSystemBright() {

        // From API 23, changing the system brightness mode needs the write-settings permission, so
        // without it the settings page opens instead. Below API 23 the tap does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有写入系统权限
            if (! Settings.System.canWrite(mActivity)) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:" + mActivity.packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                if (isSystemBrig) {
                    BrightnessTools.startAutoBrightness(mActivity)
                    tv_system_bright.background = getDrawable(R.drawable.bg_angle_3_red)
                } else {
                    BrightnessTools.stopAutoBrightness(mActivity)
                    tv_system_bright.background = getDrawable(R.drawable.bg_angle_3_gray)
                }
                isSystemBrig = !isSystemBrig
            }
        }
    }

    /**
     * Leaves auto reading. Cancelled Timers and TimerTasks cannot be reused, so both pairs are
     * nulled and setTimer and setProInit create fresh ones next time. The progress counter and bar
     * are reset.
     */
    private fun outVolRead() {
        voluntarily_layout.visibility = View.GONE
        task?.let {
            it.cancel()
            mTimer!!.cancel()
            task = null
            mTimer = null
        }
        if (mProTask != null) {
            mProTask!!.cancel()
            mProTimer = null
            mProTask = null
        }
        pb_reading.progress = 0
        pb_reading.visibility = View.GONE
        mProIndex = 0
        automatic_reading = false
        ToastUtils.showMessage(mActivity, "已退出自动阅读")
    }


    //加载章节内容
    fun getReadText(chapter_url: String, index: Int, reset: Boolean = false, topText: String = "") {
        Thread(GetReadTextRunnable(this, chapter_url, index, topText, reset)).start()
    }

    internal fun showChapter(text: String, index: Int, reset: Boolean) {
        // View.post queues the runnable on the UI thread, so the text loaded on the worker thread
        // is shown on the main thread.
        read_widget.post(ShowChapterRunnable(this, index, text, reset))

    }

    /**
     * Tick count shown on pb_reading. It goes back to 0 on each automatic page turn.
     */
    var mProIndex = 0

    var mProTimer: Timer? = Timer()

    /**
     * Created during construction, so the Timer and task exist before auto reading starts.
     * setProInit replaces the task each time.
     */
    var mProTask: TimerTask? = getProTask()

    /**
     * 阅读显示
     */
    private fun showReadSetting() {
        readBook.isMenuShow = true
        book_layout_top.startAnimation(anim_top_in)
        book_layout_bottom.startAnimation(anim_bottom_in)
        book_layout_top.visibility = View.VISIBLE
        book_layout_bottom.visibility = View.VISIBLE
        showSystemUI()

        book_tv_night.visibility = View.VISIBLE
    }

    /**
     * 隐藏阅读界面
     */
    internal fun hideReadSetting() {
        readBook.isMenuShow = false
        if (book_layout_bottom.visibility == View.VISIBLE) {
            book_layout_bottom.startAnimation(anim_bottom_out)
            book_layout_bottom.visibility = View.GONE
        }
        if (book_layout_top.visibility == View.VISIBLE) {
            book_layout_top.startAnimation(anim_top_out)
            book_layout_top.visibility = View.GONE
        }
        if (book_layout_setting.visibility == View.VISIBLE) {
            book_layout_setting.startAnimation(anim_bottom_out)
            book_layout_setting.visibility = View.GONE
        }
        book_tv_night.visibility = View.GONE
        StatusBarUtil.setFullScreen(mActivity, 1)
    }

    private fun showSystemUI() {
        val decorView: View? = window.decorView
        decorView!!.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }


    /**
     * The first turn and each later turn are automatic_time seconds apart, so 20 gives a 20000 ms
     * delay and a 20000 ms period. The progress ticker is restarted alongside.
     */
    fun setTimer() {
        if (task == null) {
            task = getPageTurnTask()
        }
        if (mTimer == null) {
            mTimer = Timer()
        }
        mTimer!!.schedule(task, automatic_time * 1000.toLong(), automatic_time * 1000.toLong())
        setProInit()
    }

    /**
     * Runs on the Timer thread. It turns the page, resets the tick count and restarts the progress
     * ticker.
     */
    fun getPageTurnTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                drawView.nextPage()
                mProIndex = 0
                setProInit()
            }
        }
    }

    /**
     * Replaces any running progress task with a new one. The period is 2 × automatic_time
     * milliseconds, so at 20 s it ticks every 40 ms, giving 500 ticks before the next turn.
     */
    fun setProInit() {
        if (mProTask != null) {
            mProTask!!.cancel()
            mProTask = null
        }
        if (mProTimer == null) {
            mProTimer = Timer()
        }
        if (mProTask == null) {
            mProTask = getProTask()
        }
        mProTimer!!.schedule(mProTask, 0, 2 * automatic_time.toLong())
    }

    fun getProTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                pb_reading.setProgress(mProIndex)
                mProIndex++
            }
        }
    }


    /**
     * 添加书签
     */

    private fun addBookmark() {


        readData.new_chapter = mChapterList[readData.chapter_index].name

        val bookBean = BookBean()
        bookBean.chapter_index = drawView.getChapterIndex()
        bookBean.web_url = readData.web_url
        bookBean.name = readData.name
        bookBean.new_chapter = mChapterList[drawView.getChapterIndex()].name

        if (SqlDataUtils.selectBookmarkByName(bookBean)) {
            //删除书签
            val isOk = SqlDataUtils.deleteBookmark(bookBean)
            if (isOk) {
                ToastUtils.showMessage(mActivity, "删除书签成功!")
                tv_bookmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_add), null, null, null)
            }
        } else {
            val isOk = SqlDataUtils.addBookmark(bookBean)
            if (isOk) {
                ToastUtils.showMessage(mActivity, "添加书签成功!")
                tv_bookmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_minus), null, null, null)
            }
        }

    }

    /**
     * 用户进度更改
     */
    private fun changeChapter(arg: Int) {
        if (mChapterList[arg].zid != 0) {
            isChapterState(arg)
            sb_chapter_plan.progress = arg
        }
    }

    /**
     * 阅读模式设置
     */
    private fun setSlideMode(index: Int) {
        for ((i, tv) in tvSlides.withIndex()) {
            if (i == index) {
                tv!!.background = QUtils.getGradientDrawable(mActivity, 13, R.color.transparent, 1, R.color.color_97)
            } else {
                tv!!.background = null
            }
        }
        ReadConfig.setPageMode(index)
        bookWidget.setPageMode(index)
    }

    /**
     * 设置白天黑夜模式
     */
    private fun setNight(isNight: Boolean) {
        if (isNight) {
            book_tv_night.setImageResource(R.mipmap.icon_daytime)
        } else {
            book_tv_night.setImageResource(R.mipmap.icon_night)
        }
    }

    /**
     * 底部书签状态更新
     */
    fun updateBookmarkstate() {
        Logger.i("selectBookmarkByName", "--------------" + drawView.getChapterIndex())
        val bookBean = BookBean()
        bookBean.chapter_index = drawView.getChapterIndex()
        bookBean.web_url = mWebRule.url
        bookBean.name = readData.name

        if (SqlDataUtils.selectBookmarkByName(readData)) {
            Logger.i(TAG, "当前书签状态：1111111111111111")
            // 为已收藏
            tv_bookmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_minus), null, null, null)
        } else {
            Logger.i(TAG, "当前书签状态：2222222222222222")
            //为未收藏
            tv_bookmark.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.icon_bookmark_add), null, null, null)
        }
    }

    var touchListener: BookPageWidget.TouchListener = object : BookPageWidget.TouchListener {
        // Center taps are ignored while a page animation runs. With the flag set, auto reading
        // shows its speed bar, read-aloud opens the voice screen, and otherwise the menu closes.
        // With the flag clear, auto reading hides the speed bar, and otherwise the menu opens.
        override fun center() {
            if (read_widget.isRunning) {
                return
            }
            if (readBook.isMenuShow) {

                if (automatic_reading) {
                    //显示自动阅读控制条
                    readBook.isMenuShow = false
                    voluntarily_layout.visibility = View.VISIBLE
                } else if (readBook.voice_start){
                    readBook.isMenuShow = false
                    showVoiceView()
                }else {
                    hideReadSetting()
                }
            } else {
                if (automatic_reading) {
                    readBook.isMenuShow = true
                    voluntarily_layout.visibility = View.GONE
                } else {
                    showReadSetting()
                }

            }
        }

        // The checks run in order. On the last page, unless readState is 1, the next chapter's pay
        // gate is checked and the page does not turn. A manual turn stops auto reading. Read-aloud
        // blocks turning. The ad overlay is hidden. A running animation or an open menu also
        // blocks the turn. drawView.nextPage returns 0 when turned, 1 on the last page, and
        // anything else while loading.
        override fun nextPage(): Boolean {
            Logger.i(TAG, "阅读器  nextPage  ")
            //判断是否是最后一页

            if (drawView.getIsLastPage() && readBook.readState != 1) {
                isChapterState()
                return false
            }

            updateBookmarkstate()

            if (automatic_reading) {
                outVolRead()
            }

            if (readBook.voice_start && ! readBook.voice_under ){
                ToastUtils.showMessage(mActivity,"语音播放中...")
                return false
            }

            if (readIsAd) {
                readLastAdv.visibility = View.INVISIBLE
                removeAdText.visibility = View.GONE
            }

            if (read_widget.isRunning) {
                return false
            }

            if (readBook.isMenuShow) {
                hideReadSetting()
                return false
            }

            //下一页
            when (drawView.nextPage()) {
                0 -> return true
                1 -> Toast.makeText(mActivity, "已经是最后一页了", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(mActivity, "章节加载中", Toast.LENGTH_SHORT).show()
            }

            return false
        }

        // Same guards as nextPage, minus the last-page pay check and the auto-reading exit.
        // drawView.prePage returns 0 when turned, 1 on the first page, and anything else while
        // loading.
        override fun prePage(): Boolean {
            println("阅读器  prePage  ")
            if (read_widget.isRunning) {
                return false
            }
            if (readBook.isMenuShow) {
                hideReadSetting()
                return false
            }

            updateBookmarkstate()
            if (readBook.voice_start && ! readBook.voice_under ){
                ToastUtils.showMessage(mActivity,"语音播放中...")
                return false
            }

            if (readIsAd) {
                readLastAdv.visibility = View.INVISIBLE
                removeAdText.visibility = View.GONE

            }
            //上一页
            when (drawView.prePage()) {
                0 -> return true
                1 -> Toast.makeText(mActivity, "已经是第一页了", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(mActivity, "章节加载中", Toast.LENGTH_SHORT).show()
            }
            return false
        }

        // After a page settles, readData follows drawView's chapter. The end-of-chapter ad shows
        // only on a last page while ads are on.
        override fun scrollComplete() {
            if (drawView.getIsBeforePage()) {
                sb_chapter_plan.progress = drawView.getChapterIndex()
            }
            readData.chapter_index = drawView.getChapterIndex()
            if (drawView.getIsLastPage() && readIsAd) {
                readLastAdv.visibility = View.VISIBLE
                removeAdText.visibility = View.VISIBLE
            }
        }

        override fun cancel() {
            println("阅读器  cancel  ")
            // A turn the user drops is handed back to drawView.cancelPage.
            drawView.cancelPage()
        }

        // Dragging hides the end-of-chapter ad so it doesn't cover the page being moved.
        override fun move() {
            println("阅读器  move  ")
            if (readLastAdv.visibility == View.VISIBLE) {
                readLastAdv.visibility = View.GONE
                removeAdText.visibility = View.GONE
            }
        }

    }

    /**
     * 处理广播
     */
    private val myReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //判断它是否是我们的广播
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                drawView.updateBattery(intent.getIntExtra("level", 0))
            } else if (intent.action == Intent.ACTION_TIME_TICK) {
                drawView.updateTime()
            }
        }
    }

    /**
     * 处理消息
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            1003 ->
                try {
                    getReadText(mChapterList[msg.arg1].chapter_url, msg.arg1)
                } catch (e: Exception) {
                    Logger.i(TAG, "加载小说数据异常$e")
                }
            69 -> {
                val index = msg.arg1
            }
            /**
             * 启动听书
             * */
            2008 -> {

                if (bindRead == null) {
                    //开启后台服务文本播放
                    bindRead = Intent(mActivity, ReadAloudService::class.java)
                    bindService(bindRead, sconnection, Context.BIND_AUTO_CREATE)
                }
                //判断当前是否能听完
                if (drawView.readLineSite == readBook.content!!.size){
                    //听完，翻页

                    drawView.setShowLineSite(0,0)
                    readBook.voice_under = true
                    drawView.nextPage()
                    readBook.voice_under = false
                    readBook.content = drawView.readText

                }

                var text = getVoiceReadText()
                Logger.i("ReadAloudService","继续播放内容"+text)

                bindRead!!.putExtra("text",text)
                bindRead!!.putExtra("type","read")
                startService(bindRead)
            }

        }
    }

    /**
     * openBook true opens the book after the fetch. false, used by the delayed refresh in
     * initData, only updates the directory.
     */
    private fun getBookDir(openBook: Boolean = true) {
        //获取书籍目录
        Thread(GetBookDirRunnable(this, openBook)).start()
    }

    /**
     *章节缓存入库
     *
     */
    fun addCacheChapter(b_id: Int) {
        for (i in 0 until mChapterList.size) {
            val chapter = mChapterList[i]
            val bean = ChapterCacheBean()
            bean.b_id = b_id
            bean.url = chapter.chapter_url
            bean.c_name = chapter.name
            bean.c_index = i
            SqlDataUtils.addCacheList(bean)
        }
    }


    /**
     * Looks at the chapter after the one drawView shows. It returns false when there is none or
     * when its pay is 1. Otherwise chapterState shows the login or VIP prompt where needed, and
     * this returns true.
     */
    private fun isChapterState(): Boolean {
        println("下一章节 ")
        var bean = mChapterList.getOrNull(drawView.getChapterIndex() + 1) ?: return false
        if (bean.pay != 1) {
            chapterState(bean)
            return true
        }

        return false
    }

    /**
     * Pay 2 asks the user to log in and pay 3 asks for VIP. Any other value returns true without a
     * dialog. A tap on any button other than position 0 opens the login screen or the VIP page
     * from QUtils.user.payurl, with results under REQUEST_LOGIN or REQUEST_VIP.
     */
    private fun chapterState(chapter: Chapter): Boolean {
        var b = false
        var title = ""
        var mess = ""
        if (chapter.pay == 2) {
            title = "是否登录"
            mess = "阅读该章节需要您登录，是否立即登录"
        } else if (chapter.pay == 3) {
            title = "是否开通VIP"
            mess = "当前章节需要开通VIP才能继续阅读"
        } else {
            b = true
        }

        if (! b) {

            GetDialog.commonConfirmPop(mActivity, title, mess, object : GetDialog.OnClick {
                override fun click(position: Int) {

                    if (position != 0) {
                        val bundle = Bundle()

                        if (chapter.pay == 2) {
                            val intent = Intent(mActivity, LoginActivity::class.java)
                            startActivityForResult(intent, REQUEST_LOGIN)
                        } else if (chapter.pay == 3) {
                            bundle.putString("url", QUtils.user.payurl)
                            bundle.putString("title", "开通VIP")
                            bundle.putString("type", "VIP")
                            val intent = Intent(mActivity, NewWebView::class.java)
                            intent.putExtra("data", bundle)
                            startActivityForResult(intent, REQUEST_VIP)
                        } else {
                            ToastUtils.showMessage(mActivity, "请稍后再试！")
                        }

                    }
                }
            })
        }
        return b
    }

    /**
     * Returns true when selectBookIsNot reports no prompt is needed, and the caller then finishes.
     * Otherwise it shows the shelf dialog and returns false. In the dialog, position 0 leaves
     * without saving. Any other choice saves the book with its latest chapter name, tells the
     * "shelf_book" handler with message 1000, uploads if logged in, then finishes.
     */
    private fun addToShelf(): Boolean {
        if (SqlDataUtils.selectBookIsNot(readData.name, 1)) {
            return true
        }
        GetDialog.addShelfWindow(mActivity, readData.book_img, object : GetDialog.OnClick {
            override fun click(position: Int) {
                if (position == 0) {
                    setResult(2005)
                    finish()
                } else {
                    readData.new_chapter = mChapterList[readBook.chapterIndex].name
                    SqlDataUtils.addShelf(readData)

                    ToastUtils.showMessage(mActivity, "加入书架成功！")

                    val handler: Handler? = QUtils.handlers["shelf_book"]

                    if (handler != null) {
                        handler.sendEmptyMessage(1000)
                    }
                    if (QUtils.user.isLogin) {

                        addServiceShelf()
                    }

                    finish()

                }
            }
        })
        return false
    }

    /**
     * 上传书籍信息
     *
     */
    private fun addServiceShelf() {

        uploadData("read")

        if (SqlDataUtils.selectBookIsNot(readData.name,1)){
            uploadData("cases")
        }
    }

    /**
     * 上传服务器
     */
    fun uploadData(type: String) {
        val maps = HashMap<String, Any>()
        maps.put("type", type)
        maps.put("web_id", readData.web_id)
        maps.put("book_name", readData.name)
        maps.put("book_pic", readData.book_img)
        maps.put("chapter_url", readData.chapter_list_url)
        maps.put("chapter_xid", drawView.getChapterIndex())
        maps.put("chapter_page", drawView.getPageNum())
        maps.put("chapter_name", mChapterList[readData.chapter_index].name)

        RClient.getImpl(mActivity, false).getBookAdd(maps, UploadDataCallback())
    }

    /**
     * Set by initSetAd and cleared after a rewarded video. It controls the end-of-chapter ad
     * overlay and is passed to drawView.
     */
    var readIsAd = false


    /**
     * For a paid chapter when the user is not VIP, pay is rewritten on the list entry itself to 3
     * if logged in or 2 if not, and the matching prompt is shown. Otherwise the chapter becomes
     * current and readState 1 stops nextPage from checking the gate again.
     */
    fun isChapterState(index: Int) {
        val bean = mChapterList[index]
        if (bean.pay != 0 && QUtils.user.vip != 1) {
            bean.pay = if (QUtils.user.isLogin) 3 else 2
            chapterState(bean)

        } else {
            drawView.initState()
            readData.chapter_index = index
            readBook.chapterId = bean.zid
            readBook.readState = 1
        }
    }

    /**
     * Pages forward from the first page to the saved page, so page_index 5 gives 4 nextPage calls.
     * It is reset to 0 so this does not repeat.
     */
    fun showTopRead() {
        if (readData.page_index > 0) {
            for (index: Int in 0 until readData.page_index - 1) {
                drawView.nextPage()
            }
            readData.page_index = 0
        }
    }


    /**
     * RESULT_OK results are matched by request code. Request 4000 and cancelled login or VIP
     * requests are handled in the branches after that.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_LOGIN) {
                ToastUtils.showMessage(mActivity, "登录成功！")
                userIsVip()

            } else if (requestCode == REQUEST_VIP) {
                ToastUtils.showMessage(mActivity, "开通VIP成功！")
                QUtils.user.vip = 1
                userIsVip()
            } else if (requestCode == REQUEST_VIDEO) {
                ToastUtils.showMessage(mActivity, "看视频完成~!")
                CatchUtils.lookAdTime(Date().time / 1000)
                readIsAd = false
                userIsVip()
            } else if (requestCode == REQUEST_CHANGE_SOURCE) {
                // A web_id of 0 from the site list is ignored. updateReadData sets mWebRule
                // synchronously, so the toast names the new source.
                GetDialog.commonConfirmPop(mActivity, "切换站源", "切换站源将清空缓存！", object : GetDialog.OnClick {
                    override fun click(pos: Int) {
                        if (pos != 0) {
                            if (data!!.getIntExtra("web_id", 0) != 0) {
                                readData.web_id = data.getIntExtra("web_id", 0)
                                read_widget.visibility = View.GONE
                                showLoadLayout()
                                updateReadData()
                                ToastUtils.showMessage(mActivity, "更换到" + mWebRule.name)
                            }
                        }
                    }
                })
            } else if (requestCode == REQUEST_UPDATE_CHAPTER) {
                //下标更新
                val index = data!!.getIntExtra("chapter_index", 0)
                Logger.i("bookRead", "获取到的下标：" + index)

                readData.chapter_index = index
                getReadText(mChapterList[readData.chapter_index].chapter_url, readData.chapter_index, true)
            } else if (requestCode == 2009) {
                // After a font change, the typeface is reloaded and the page laid out again.
                // showTopRead then returns to the page saved in changeTypeface.
                drawView.setReadTypeface(true)
                drawView.changeSize(drawView.getCurrentPosition(), true)
                this@BookReadActivity.runOnUiThread {
                    showTopRead()
                }
            }
        } else if (requestCode == 4000){

            if (resultCode == 4001){
                if (readBook.voice_start) {
                    readBook.isMenuShow = true
                    readBook.voice_under = false
                }
            } else if (resultCode == 4002){
                readBook.isMenuShow = false
                readBook.voice_under = false
                readBook.voice_start = false
                drawView.setShowLineSite(0, 0)
            }

        } else if (requestCode == REQUEST_VIP) {
            ToastUtils.showMessage(mActivity, "未开通VIP")
            userIsVip()

        } else if (requestCode == REQUEST_LOGIN) {
            ToastUtils.showMessage(mActivity, "未登录")
        }
    }

    /**
     * Replaces web_url with the rule's base URL, without appending web_add_url as onCreate does,
     * then loads on a background thread.
     */
    private fun updateReadData() {
        mWebRule = CatchUtils.getOneRule(readData.web_id, "book")
        readData.web_url = mWebRule.url
        Thread(UpdateReadDataTask(this)).start()
    }

    /**
     * Sets readState 1, hides every ad view and rebuilds the page at full height without
     * advHeight. It then reloads from the next chapter, which must exist in mChapterList.
     */
    private fun userIsVip() {
        readBook.readState = 1
        readLastAdv.visibility = View.GONE
        removeAdText.visibility = View.GONE
        remove_ad.visibility = View.GONE
        read_advertising.visibility = View.GONE
        ad_click.visibility = View.GONE
        bookWidget.initPage(ScreenUtils.getHeight(mActivity) + ScreenUtils.getStateHeight())
        drawView.setPageWidget(bookWidget)
        drawView.initData(true, 0)
        drawView.setShowAdState(readIsAd)
        hideAd()
        getReadText(mChapterList[drawView.getChapterIndex() + 1].chapter_url, drawView.getChapterIndex() + 1, true)
    }

    /**
     * The record is saved after super.finish. Exceptions, such as indexing an empty chapter list,
     * are only logged.
     */
    override fun finish() {
        super.finish()
        try {
            addReadRecord()
        } catch (e: Exception) {
            Logger.i("bookReadActivity", "保存记录异常：$e")
        }
    }

    /**
     * Stops drawView and both timers, removes the receiver registered in setReaderView, and stops
     * and unbinds the read-aloud service only if it was bound.
     */
    override fun onDestroy() {
        super.onDestroy()
        drawView.destroy()
        mTimer?.cancel()
        mProTimer?.cancel()
        unregisterReceiver(myReceiver)
        mChapterList.clear()
        if (bindRead != null){
            stopService(bindRead)
            unbindService(sconnection)
        }
    }

    /**
     * Progress is saved every time the screen leaves the foreground, so closing saves both here
     * and in finish.
     */
    override fun onPause() {
        super.onPause()
        try {
            addReadRecord()
        } catch (e: Exception) {
            Logger.i(TAG, "")
        }
    }

    /**
     * Back with the menu open only closes the menu, and the key counts as handled. With the menu
     * closed, default handling (leaving) happens only when addToShelf returns true. Otherwise the
     * shelf dialog decides.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var isSuper = true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (readBook.isMenuShow) {
                hideReadSetting()
            } else {
                if (addToShelf()) {
                    isSuper = super.onKeyDown(keyCode, event)
                }
            }
        } else {
            isSuper = super.onKeyDown(keyCode, event)
        }
        return isSuper
    }


    /**
     * Stores the current chapter name, page and book_read_type 1 on the shelf row and in local
     * history. The server is updated only for logged-in users when drawView.getCurrentId() is
     * nonzero.
     */
    private fun addReadRecord() {
        readData.new_chapter = mChapterList[readData.chapter_index].name
        // This assigns chapter_index to itself.
        readData.chapter_index = readData.chapter_index
        readData.book_read_type = 1
        readData.page_index = drawView.getPageNum()

        SqlDataUtils.updateShelf(readData)

        //本地阅读记录
        SqlDataUtils.addReadHistory(readData)

        if (QUtils.user.isLogin) {
            if (drawView.getCurrentId() != 0){
                uploadData("read")
            }
        }
    }

    /**
     * Ads are shown when more than 60 seconds have passed since the stored ad time, both in
     * seconds. For example, 1000 stored and 1061 now turns them on, while 1060 keeps them off and
     * hides the ad views. Any exception leaves readIsAd at its previous value.
     */
    private fun initSetAd() {
        try {
            //广告启动
            val readTime = CatchUtils.getAdTime()
            val is_one = Date().time / 1000 - readTime > 60
            if (is_one) {
                var message = Message.obtain()
                message.what = 69
                message.arg1 = 1
                handler.sendMessage(message)
                Handler().postDelayed({ }, 2000)
                readIsAd = true
            } else {
                readIsAd = false
                read_advertising.visibility = View.GONE
                ad_click.visibility = View.GONE
                remove_ad.visibility = View.GONE
            }
        } catch (e: Exception) {
            println("广告信息异常")
        }
    }

    /**
     * Drops the current ad bean and hides the end-of-chapter ad and its remove text.
     */
    private fun hideAd() {
        adBean = null
        readLastAdv.visibility = View.GONE
        removeAdText.visibility = View.GONE
    }

    /**
     * Sets the ad strip to 80 dp and stores the pixel height, which later page-height calculations
     * subtract.
     */
    fun initAdvHeight() {
        advHeight = QUtils.dip2px(mActivity, 80f)
        val params = read_advertising.layoutParams as ConstraintLayout.LayoutParams
        params.height = advHeight
    }

    override fun addHandler(): String =
        "read"

    override fun getStateView(): View? = null

}
