/*
 * A full-screen Activity that reads a comic chapter by chapter, as a vertical image list or as the
 * chapter's web page in a WebView. initData loads the chapter list from the local cache or starts
 * BookDirRunnable on a background thread, then getReadContent takes a chapter's images from the
 * database or through network callbacks. setComicShowData and preloadComicData store each loaded
 * chapter in mComicListData with links to its neighbours, and setReadIndexData maps every adapter
 * position to a chapter and page in mReadShowData. Scroll, pull-to-refresh and load-more events
 * move the reader through setChapterCacheData. For non-VIP users it also shows banner and reward
 * ads, and on finish it saves the reading position locally and, for logged-in users, on the
 * server.
 */
package com.talnodex.yuelai.comic.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.ComicReadBean
import com.talnodex.yuelai.bean.ReadConfig
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.services.ComicDownloadService
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.NewWebView
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.activity.RewardVideoActivity
import com.talnodex.yuelai.ui.activity.WebsiteListActivity
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.DanceProgressView
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.LoadDialogFragment
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.BrightnessTools
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmNativeExpressAd
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener
import com.sjm.sjmsdk.ad.SjmRewardVideoAd
import com.sjm.sjmsdk.ad.SjmRewardVideoAdListener
import com.sjm.sjmsdk.ad.SjmSize

import kotlinx.android.synthetic.main.cartoon_read_activity.*

import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap

class ComicReadActivity : BaseActivity() {
    /**
     * Request codes that onActivityResult switches on; the login and VIP screens use the literal
     * codes 2001 and 2002 instead.
     */
    val REQUEST_CHANGE_SOURCE = 205
    /**
     * True while the top and bottom menus are shown. showSetting and hideSetting do not change it,
     * so every caller flips it itself after calling one of them.
     */
    var isMenuShow = false
    /**
     * Passed to setNight, which picks the icon and brightness from it and then flips it.
     */
    var isNightMode = false
    /**
     * The comic being read, filled from the intent's BookBean by initParameter; read_xid and
     * read_page carry the chapter and page to start at.
     */
    internal var mComicData = ComicBean()
    /**
     * Chapter list; a chapter's index here is the chapter id used by now_chapterId, the seek bar
     * and mComicListData.
     */
    internal var mChapterData: MutableList<Chapter>? = null
    /**
     * Chapters whose images are loaded, keyed by chapter index; each entry carries zid, szid and
     * xzid for itself and its neighbours.
     */
    internal var mComicListData: MutableMap<Int, ComicBean>? = null
    internal var mBookData = BookBean()
    internal var mConfig = ReadConfig()
    /**
     * 1-based page of the image at the top of the screen, set by setReadMessage and saved as
     * page_index.
     */
    private var now_read_site = 1
    val REQUEST_VIDEO = 204
    val REQUEST_UPDATE_CHAPTER = 206

    /**
     * Adapter position to chapter, 1-based page and page count. setReadIndexData appends to it,
     * and it is cleared whenever the adapter is replaced for a previous-chapter or jump load, so
     * keys restart at 0.
     */
    private val mReadShowData = LinkedHashMap<Int, ComicReadBean>()

    private var loadDialog: DialogFragment? = null
    lateinit var anim_top_in: Animation
    lateinit var anim_top_out: Animation
    lateinit var anim_bottom_in: Animation
    lateinit var anim_bottom_out: Animation
    lateinit var anim_chapter_in: Animation
    lateinit var anim_chapter_out: Animation

    lateinit var mComicAdapter: ComicImgAdapter
    /**
     * zid of the chapter whose next-chapter preload was last started, so that each idle scroll
     * inside the same chapter does not start another one. setChapterCacheData also reloads from
     * getReadContent when now_chapterId equals it.
     */
    private var begin_chapterId: Int = 0
    /**
     * Index of the chapter being read; setChapterCacheData does nothing while it is -1.
     */
    internal var now_chapterId: Int = 0
    var mWebRule: WebsiteRuleBean? = null

    /**
     * True while the banner ad is scheduled, false once a watched reward video is within its
     * four-hour window.
     */
    var readIsAd = false
    lateinit var sjmRewardVideoAd: SjmRewardVideoAd
    /**
     * Blocks a second reward-ad request while one is loading; every callback that ends the load or
     * the show resets it.
     */
    var isload = false

    /**
     * initView must run before initData, because initData can reach setComicShowData, which uses
     * mComicAdapter and the loaded animations. The menu starts open, and the ad check runs only
     * when vip is 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cartoon_read_activity)
        initView()
        initData()
        //设置菜单默认打开
        isMenuShow = true
        showSetting()
        if (QUtils.user.vip == 0){
            initSetAd()
        }
    }

    /**
     * Confirmation dialog; choosing position 1 starts a reward video, and watching it to the end
     * lifts the banner for four hours.
     */
    private fun removeAd(){
        GetDialog.commonConfirmPop(mActivity,"去广告","看一条小视频，4小时无广告打扰",object :GetDialog.OnClick{
            override fun click(position: Int) {
            if(position == 1){
                requestRewardAd()
            }
            }

        })
    }

    /**
     * Shows the ad container, the cancel label and ad_view before loading, then lets the SDK fill
     * the container. A load error hides the container, and closing the ad hides it and offers the
     * reward video through removeAd.
     */
    private fun requestBotBannerAd(){
        var adView = findViewById<FrameLayout>(R.id.comic_layout_adv)
        adView.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_cancel_ad).visibility = View.VISIBLE
        findViewById<View>(R.id.ad_view).visibility = View.VISIBLE
        val sjmNativeExpressAd = SjmNativeExpressAd(mActivity, "YOUR_NATIVE_AD_ID",object : SjmNativeExpressAdListener {
            override fun onSjmAdError(p0: SjmAdError?) {
                Log.d("test", "onSjmAdError")
                var adView = findViewById<FrameLayout>(R.id.comic_layout_adv)
                adView.visibility = View.GONE
            }

            override fun onSjmAdLoaded() {
                Log.d("test", "onSjmAdLoaded")
                var adView = findViewById<FrameLayout>(R.id.comic_layout_adv)
                adView.visibility = View.VISIBLE
            }

            override fun onSjmAdClosed() {
                var adView = findViewById<FrameLayout>(R.id.comic_layout_adv)
                adView.visibility = View.GONE
                removeAd()
            }

            override fun onSjmAdClicked() {
            }

            override fun onSjmAdShow() {
            }

        },findViewById<FrameLayout>(R.id.comic_layout_adv))
        sjmNativeExpressAd.setSize(SjmSize(330, 0))
        sjmNativeExpressAd.loadAd()

    }

    /**
     * 激励广告
     */
    private fun requestRewardAd(){
        // Keeps repeated taps from creating overlapping reward ads while one is still loading.
        if (isload) return
        isload = true
        sjmRewardVideoAd = SjmRewardVideoAd(mActivity,"YOUR_REWARD_AD_ID",object :
            SjmRewardVideoAdListener {
            // Stores the current time in seconds; initSetAd then finds it within the four-hour
            // window and hides the banner views.
            override fun onSjmAdReward(p0: String?) {
                ToastUtils.showMessage(mActivity, "看视频完成~!")
                CatchUtils.lookAdTime(Date().time / 1000)
                readIsAd = false
                initSetAd()
            }

            override fun onSjmAdExpose() {

            }

            // The video is shown as soon as it has loaded, with no further user step.
            override fun onSjmAdLoaded(p0: String?) {
                isload = false
                sjmRewardVideoAd.showAD(mActivity)
            }

            override fun onSjmAdTradeId(p0: String?, p1: String?, p2: Boolean) {
            }

            override fun onSjmAdClick() {

            }

            override fun onSjmAdError(p0: SjmAdError?) {
                isload = false
            }

            override fun onSjmAdShow() {

            }

            override fun onSjmAdVideoCached() {
                isload = false
            }

            override fun onSjmAdVideoComplete() {

            }

            override fun onSjmAdClose() {
                isload = false
            }

            override fun onSjmAdShowError(p0: SjmAdError?) {
                isload = false
            }

        })
            sjmRewardVideoAd!!.loadAd()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Compares seconds since the last reward video with 4*60*60 = 14400. Example: watched at 1000,
     * now 16000 gives 15000, which is over 14400, so the banner is requested after a 2000 ms
     * delay. Now 5000 gives 4000, so the banner views are hidden. Any exception only prints a
     * message.
     */
    private fun initSetAd() {
        try {
            var adTime = CatchUtils.getAdTime()
            val time = Date().time / 1000
            if (time - adTime> 4*60*60) {
                Handler().postDelayed({
                    requestBotBannerAd()
                },2000)
                readIsAd = true

            }else{
                readIsAd = false
                var adView = findViewById<FrameLayout>(R.id.comic_layout_adv)
                adView.visibility = View.GONE
                findViewById<TextView>(R.id.tv_cancel_ad).visibility = View.GONE
                findViewById<View>(R.id.ad_view).visibility = View.GONE
            }
        } catch (e: Exception) {
            println("广告信息异常")
        }

    }

    override fun getStateView(): View? {
        return null
    }

    /**
     * showLoadDialog runs first so the loading screen covers the layout until content arrives.
     * click reads the arg passed to MyClick: 1 for the previous-chapter button and 2 for the
     * next-chapter button.
     */
    private fun initView() {
        showLoadDialog()
        comic_tv_back.setOnClickListener(MyClick())
        comic_tv_direct.setOnClickListener(MyClick())
        comic_tv_night.setOnClickListener(MyClick())
        comic_tv_setting.setOnClickListener(MyClick())
        root_layout.setOnClickListener(MyClick())
        comic_recyclerview.setOnClickListener(MyClick())
        tv_cancel_ad.setOnClickListener(MyClick())
        ad_view.setOnClickListener(MyClick())
        comic_web_change.setOnClickListener(MyClick())
        tv_comicmark.setOnClickListener(MyClick())
        tv_comic_change_source.setOnClickListener(MyClick())
        comic_tv_load.setOnClickListener(MyClick())
        iv_top_chapter.setOnClickListener(MyClick(1))
        iv_down_chapter.setOnClickListener(MyClick(2))
        iv_down_chapter.setOnClickListener(MyClick(2))
        anim_top_in = AnimationUtils.loadAnimation(this, R.anim.read_top_in)
        anim_top_out = AnimationUtils.loadAnimation(this, R.anim.read_top_out)
        anim_bottom_in = AnimationUtils.loadAnimation(this, R.anim.read_bottom_in)
        anim_bottom_out = AnimationUtils.loadAnimation(this, R.anim.read_bottom_out)
        anim_chapter_in = AnimationUtils.loadAnimation(this, R.anim.chapter_in)
        anim_chapter_out = AnimationUtils.loadAnimation(this, R.anim.chapter_out)
        comic_read_site.background = QUtils.getGradientDrawable(this, 12, R.color.btransparent80)
        comic_web_change.background = QUtils.getGradientDrawable(this, 2, R.color.color_67)
        comic_read_url.background = QUtils.getGradientDrawable(this, 2, R.color.color_3a3)
        tv_cancel_ad.background = QUtils.getGradientDrawable(mActivity, 15, R.color.btransparent50)
        chapter_change_layout.background = QUtils.getGradientDrawable(mActivity, 5, R.color.transparent50)
        tv_time.background = QUtils.getGradientDrawable(this, 12, R.color.btransparent80)
        val linearLayoutManager = LinearLayoutManager(mActivity)
        //设置布局方向
        linearLayoutManager.orientation = LinearLayout.VERTICAL
        // Pull-to-refresh loads the previous chapter (setChapterCacheData(1)) and load-more the
        // next one (setChapterCacheData(2)), through loadingListener.
        comic_recyclerview.setLoadingListener(loadingListener)
        comic_recyclerview.isPullRefreshEnabled = true
        comic_recyclerview.setLoadingMoreEnabled(true)
        comic_recyclerview.setHasFixedSize(true)
        comic_recyclerview.isNestedScrollingEnabled = false
        //设置布局管理器
        comic_recyclerview.layoutManager = linearLayoutManager
        //初始化内容图片集合
        mComicListData = LinkedHashMap()
        // Starts with a null list; a new adapter is built each time a previous-chapter or jump
        // load starts over.
        mComicAdapter = ComicImgAdapter(mActivity, mBookData, null, clickAdapter)
        comic_recyclerview.adapter = mComicAdapter
        comic_recyclerview.addOnScrollListener(recyclerScroll)
        StatusBarUtil.StatusBarLightMode(mActivity)
        StatusBarUtil.setFullScreen(mActivity, 1)
        setWebView()
    }

    /**
     * Sets up the web reading mode used by changeReadPage. JavaScript, DOM storage and network
     * images are on for the chapter pages, and from API 21 https pages may also load http content.
     */
    private fun setWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            comic_web_read.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        //设置排版适应屏幕
        comic_web_read.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        comic_web_read.settings.javaScriptEnabled = true
        comic_web_read.settings.javaScriptCanOpenWindowsAutomatically = true
        comic_web_read.settings.blockNetworkImage = false
        comic_web_read.settings.domStorageEnabled = true
        comic_web_read.webChromeClient = WebChromeClient()
        comic_web_read.isVerticalScrollBarEnabled = false
        comic_web_read.isHorizontalScrollBarEnabled = false
        comic_web_read.webViewClient = object : WebViewClient() {
            // Returning false keeps http and https links inside this WebView; any other scheme is
            // consumed and not loaded.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return if (url.startsWith("http:") || url.startsWith("https:")) false else true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Ends the progress animation started by showLoadLayout once the chapter page has loaded.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                findViewById<DanceProgressView>(R.id.layout_load).cancel()
                layout_load.visibility = View.GONE
            }
        };
    }

    /**
     * Reached from adapter action 1. adsTime divided by 60 is shown as minutes, so an adsTime of
     * 14400 reads as 240. The result comes back as REQUEST_VIDEO.
     */
    private fun showVideoAd() {
        GetDialog.commonConfirmPop(mActivity, "去广告", "看一条小视频，" + QUtils.initBean!!.adsTime / 60 + "分钟无广告打扰", object :
                GetDialog.OnClick {
            override fun click(position: Int) {
                if (position == 1) {
                    val intent = Intent(mActivity, RewardVideoActivity::class.java)
                    intent.putExtra("adId", QUtils.initBean!!.adsList!!.incentive!!.appid)
                    startActivityForResult(intent, REQUEST_VIDEO)
                }
            }
        })
    }

    /**
     * When scrolling stops, it updates the position display. It then preloads the next chapter if
     * that chapter is not in mComicListData and no preload was started yet from the current
     * chapter. Example: reading chapter 3 with chapter 4 not loaded sets begin_chapterId to 3 and
     * preloads chapter 4. Later idle scrolls in chapter 3 skip this step. Finally it refreshes the
     * bookmark icon and closes an open menu.
     */
    var recyclerScroll: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                try {
                    setReadMessage(recyclerView)
                    findViewById<TextView>(R.id.comic_read_url).text = mChapterData!![now_chapterId].chapter_url ?: ""
                    val comicBean = mComicListData!![now_chapterId]
                    Logger.i("comicread", "预加载--onScrollStateChanged" + now_chapterId + "--------" + comicBean!!.zid.toString() + "----" +
                            begin_chapterId + "----" + mComicListData!![comicBean.xzid])
                    // mComicListData[xzid] is looked up before the preload stores it; in the last
                    // chapter xzid is the chapter itself, which is already present, so nothing is
                    // preloaded.
                    if (mComicListData!![comicBean.xzid] == null && comicBean.zid != begin_chapterId) {
                        begin_chapterId = comicBean.zid
                        preloadComicData(comicBean.xzid)
                        Logger.i("comicread", "加载下一章数据----onScrollStateChanged" + comicBean.xzid + "----zid--" + comicBean.zid)
                    }
                    updateBookmarkstate()
                } catch (e: Exception) {
                    Logger.e("onScrollStateChanged", "漫画报错 设置位置异常")
                }

                // Any finished scroll closes the menu and records that it is hidden.
                if (findViewById<ConstraintLayout>(R.id.top_title_layout).visibility == View.VISIBLE) {
                    hideSetting()
                    isMenuShow = false
                }
            }
        }
    }
    /**
     * The adapter reports action codes here, not item positions: 0 toggles the menu, 1 offers the
     * reward video and 2 opens the VIP page or the login screen. Their results come back as 2002
     * and 2001.
     */
    private val clickAdapter = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            if (position == 0) {
                if (isMenuShow) {
                    hideSetting()
                } else {
                    showSetting()
                }
                isMenuShow = !isMenuShow
            } else if (position == 1) {
                showVideoAd()
            } else if (position == 2) {
                //开通VIP
                if (QUtils.user.isLogin) {
                    //打开h5
                    val bundle = Bundle()
                    bundle.putString("url", mComicData.payurl)
                    bundle.putString("title", "开通VIP")
                    bundle.putString("type", "VIP")
                    intent = Intent(mActivity, NewWebView::class.java)
                    intent.putExtra("data", bundle)
                    startActivityForResult(intent, 2002)
                } else {
                    intent = Intent(mActivity, LoginActivity::class.java)
                    startActivityForResult(intent, 2001)
                }
            }
        }
    }

    private val loadingListener = object : SCRecyclerView.LoadingListener {
        override fun onRefresh() {
            setChapterCacheData(1)
        }

        override fun onLoadMore() {
            Logger.i("comicread", "onLoadMore()--设置章节缓存数据")
            setChapterCacheData(2)
        }
    }

    /**
     * Requires a BookBean under the "comic" extra; the non-null cast throws if the extra is
     * missing or of another type. It copies the starting chapter and page into mComicData.
     */
    internal fun initParameter() {
        mBookData = intent.getSerializableExtra("comic") as BookBean
        //数据同步
        mComicData.web_id = mBookData.web_id
        mComicData.name = mBookData.name
        mComicData.comicPic = mBookData.book_img
        mComicData.read_xid = mBookData.chapter_index
        mComicData.read_page = mBookData.page_index
        mComicData.chapter_url = mBookData.chapter_list_url
        Logger.i("comicReadActivity", "漫画阅读器接收：" + mBookData)
    }


    /**
     * A cached chapter list counts only when its id is not 0 and its web_id matches the book's
     * current site. With 20 cached chapters the seek bar runs 0..19. An empty list starts
     * getBookDir on a background thread; otherwise reading starts at read_xid and read_page.
     * onActivityResult calls it again after login, VIP, a video or a source change to reload from
     * scratch.
     */
    private fun initData() {
        initParameter()
        mChapterData = mutableListOf()
        mWebRule = CatchUtils.getOneRule(mComicData.web_id, "comic")
        //获取是否有缓存
        val chapterCacheBean = SqlDataUtils.selectCacheByName(mComicData.name, 2)
        if (chapterCacheBean.id.toInt() != 0 && chapterCacheBean.web_id == mBookData.web_id) {
            //是否有缓存
            mChapterData = SqlDataUtils.selectChapterCacheList(chapterCacheBean.id.toInt())
            findViewById<SeekBar>(R.id.comic_seekBar).max = mChapterData!!.size - 1
            findViewById<SeekBar>(R.id.comic_seekBar).progress = mComicData.read_xid
        }
        if (mChapterData!!.size == 0) {
            getBookDir()
            Log.d("Comic", "本地无缓存，网络获取")
        } else {
            Log.d("Comic", "读取缓存")
            mComicData.id = chapterCacheBean.id
            // now_chapterId is still 0 on the first call, so this shows the first chapter's URL,
            // not the URL of read_xid.
            findViewById<TextView>(R.id.comic_read_url).text = mChapterData!![now_chapterId].chapter_url ?: ""
            getReadContent(mComicData.read_xid, mComicData.read_page)
        }
        val vip = QUtils.user.vip
        comic_seekBar.setOnSeekBarChangeListener(ChapterSeekListener(this))

    }

    /**
     * Any exception raised while handling a click, such as an unloaded chapter list, is logged and
     * ignored.
     */
    override fun click(v: View?, arg: Int) {
        try {
            when (v!!.id) {
                R.id.comic_tv_back -> {
                    // Finishes at once only when addToShelf reports the comic is already shelved;
                    // otherwise the shelf dialog decides whether to finish.
                    if (addToShelf()) {
                        setResult(2005)
                        finish()
                    }
                }
                R.id.comic_tv_direct//章节目录
                -> chapterCatalog()
                R.id.ad_view, R.id.tv_cancel_ad -> removeAd()

                R.id.comic_tv_setting//设置
                -> {
                }
                R.id.comic_tv_night//夜间模式
                -> setNight(isNightMode)
                R.id.root_layout,
                R.id.comic_recyclerview//屏幕点击 中间区域
                -> {
                    if (isMenuShow) hideSetting() else showSetting()
                    isMenuShow = !isMenuShow
                }
                R.id.comic_web_change//网页阅读 精简版切换
                -> changeReadPage()
                R.id.iv_down_chapter,
                R.id.iv_top_chapter//上下章节切换
                -> {
                    // Previous: decrement, then clamp. At chapter 0 it goes to -1, the toast shows
                    // and it returns to 0. Next stops at size-1. Either way setChapterCacheData(3)
                    // then loads now_chapterId, and at a boundary this reloads the same chapter.
                    if (arg == 1) {
                        if (--now_chapterId < 0) {
                            ToastUtils.showMessage(mActivity, "已经是第一话了")
                            now_chapterId = 0
                        }
                    } else if (arg == 2) {
                        if (now_chapterId < mChapterData!!.size-1 )
                            now_chapterId++
                        else {
                            now_chapterId = mChapterData!!.size-1
                            ToastUtils.showMessage(mActivity, "已经是最后一话了")
                        }
                    }
                    mComicData.read_xid = now_chapterId
                    //开始请求数据
                    showLoadDialog()
                    setChapterCacheData(3)
                }
                R.id.tv_comic_change_source -> changeSource()
                R.id.tv_comicmark -> addComicmark()
                R.id.comic_tv_load//添加下载
                -> {
                    val intent = Intent(mActivity, ComicDownloadService::class.java)
                    ToastUtils.showMessage(mActivity, "已经添加到下载列表")
                    intent.putExtra("name", mComicData.name)
                    startService(intent)
                }
            }
        } catch (e: Exception) {
            Logger.i("comicReadActivity", "漫画阅读器点击异常" + e)
        }

    }

    /**
     * Opens the site list for this comic under the current rule id; the chosen site comes back as
     * REQUEST_CHANGE_SOURCE.
     */
    fun changeSource() {
        val intent = Intent(mActivity, WebsiteListActivity::class.java)
        intent.putExtra("bookName", mComicData.name)
        intent.putExtra("web_id", mWebRule!!.id)
        intent.putExtra("type", "comic")
        startActivityForResult(intent, REQUEST_CHANGE_SOURCE)
        overridePendingTransition(R.anim.chapter_in, 0)
    }

    /**
     * Toggles a bookmark keyed by chapter index, site URL and comic name, the same fields
     * updateBookmarkstate checks. The icon changes only when the database call reports success.
     */
    fun addComicmark() {
        Logger.i("comicReadActivity", "当前章节下标$now_chapterId")
        val bookBean = BookBean()
        bookBean.chapter_index = now_chapterId
        bookBean.web_url = mWebRule!!.url
        bookBean.name = mComicData.name
        bookBean.new_chapter = mChapterData!![now_chapterId].name
        if (SqlDataUtils.selectBookmarkByName(bookBean)) {
            if (SqlDataUtils.deleteBookmark(bookBean)) {
                ToastUtils.showMessage(mActivity, "删除书签成功!")
                findViewById<TextView>(R.id.tv_comicmark).setCompoundDrawablesWithIntrinsicBounds(this.getDrawable(R.mipmap.icon_bookmark_add), null, null, null)
            }
        } else {
            if (SqlDataUtils.addBookmark(bookBean)) {
                ToastUtils.showMessage(mActivity, "添加书签成功!")
                findViewById<TextView>(R.id.tv_comicmark).setCompoundDrawablesWithIntrinsicBounds(this.getDrawable(R.mipmap.icon_bookmark_minus), null, null, null)
            }
        }
    }

    /**
     * read_type true switches to web mode and false back to the image list. The flag flips
     * afterwards and is stored, so the next call goes the other way. Web mode also hides the
     * bottom menu and starts the progress animation that onPageFinished stops.
     */
    private fun changeReadPage() {
        if (mConfig.read_type) {
            findViewById<TextView>(R.id.comic_web_change).text = "净化"
            findViewById<WebView>(R.id.comic_web_read).visibility = View.VISIBLE
            findViewById<WebView>(R.id.comic_web_read).loadUrl(mChapterData!![now_chapterId].chapter_url ?: "")
            findViewById<SCRecyclerView>(R.id.comic_recyclerview).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.bottom_menu_layout).visibility = View.GONE
            findViewById<TextView>(R.id.tv_comicmark).visibility = View.INVISIBLE
            showLoadLayout()
        } else {
            findViewById<TextView>(R.id.comic_web_change).text = "网页"
            findViewById<WebView>(R.id.comic_web_read).visibility = View.GONE
            findViewById<SCRecyclerView>(R.id.comic_recyclerview).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_comicmark).visibility = View.VISIBLE
        }
        mConfig.read_type = !mConfig.read_type
        CatchUtils.setReadModel(mConfig.read_type)
    }

    private fun showLoadLayout() {
        findViewById<DanceProgressView>(R.id.layout_load).start()
    }

    /**
     * Stores the current index in mBookData before passing it on. The chapter picked comes back as
     * chapter_index under REQUEST_UPDATE_CHAPTER.
     */
    private fun chapterCatalog() {
        val intent = Intent(mActivity, ReadBookChapterActivity::class.java)
        mBookData.chapter_index = now_chapterId
        intent.putExtra("data", mBookData)
        intent.putExtra("type", "comic")
        startActivityForResult(intent, REQUEST_UPDATE_CHAPTER)
        overridePendingTransition(R.anim.chapter_in, 0)
        hideSetting()
    }

    //开启子线程 自动获取章节目录
    private fun getBookDir(saveBook: Boolean = true) {
        Thread(BookDirRunnable(this, saveBook)).start()
    }

    //缓存章节列表
    fun addCacheChapter(b_id: Int) {
        val size = mChapterData!!.size
        for (i in 0 until size) {
            val chapter = mChapterData!![i]
            val chapterCache = ChapterCacheBean()
            chapterCache.b_id = b_id
            chapterCache.url = chapter.chapter_url
            chapterCache.c_name = chapter.name
            chapterCache.c_index = i
            //数据存入本地数据库
            val id = SqlDataUtils.addCacheList(chapterCache)
            mChapterData!![i].id = id
        }
    }

    //取消圈圈
    internal fun closeDialog() {
        if (loadDialog != null) {
            loadDialog!!.dismiss()
        }
    }

    //显示设置栏

    private fun showSetting() {
        findViewById<ConstraintLayout>(R.id.top_title_layout).startAnimation(anim_top_in)
        findViewById<ConstraintLayout>(R.id.bottom_menu_layout).startAnimation(anim_bottom_in)
        findViewById<ConstraintLayout>(R.id.top_title_layout).setVisibility(View.VISIBLE)
        findViewById<ConstraintLayout>(R.id.bottom_menu_layout).setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.comic_tv_night).visibility = View.VISIBLE
        val decorView = window.decorView
        val option = View.SYSTEM_UI_FLAG_VISIBLE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View
            .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = option
    }

    /**
     * Plays an exit animation only on panels that are visible, so a hidden panel is not animated
     * again. It does not touch isMenuShow.
     */
    internal fun hideSetting() {
        if (findViewById<ConstraintLayout>(R.id.top_title_layout).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.top_title_layout)
                    .startAnimation(anim_top_out)
            findViewById<ConstraintLayout>(R.id.top_title_layout).setVisibility(View.GONE)
        }
        if (findViewById<ConstraintLayout>(R.id.bottom_menu_layout).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.bottom_menu_layout)
                    .startAnimation(anim_bottom_out)
            findViewById<ConstraintLayout>(R.id.bottom_menu_layout).setVisibility(View.GONE)
        }
        findViewById<ImageView>(R.id.comic_tv_night).visibility = View.GONE

        StatusBarUtil.setFullScreen(mActivity, 1)
    }

    /**
     * isNightMode holds the night state. With it true, the day icon is shown and brightness goes to
     * 80, otherwise to 40. It is flipped afterwards.
     */
    private fun setNight(isNight: Boolean) {
        if (isNight) {
            findViewById<ImageView>(R.id.comic_tv_night).setImageResource(R.mipmap.icon_daytime)
            BrightnessTools.setBrightness(mActivity, 80)
        } else {
            findViewById<ImageView>(R.id.comic_tv_night).setImageResource(R.mipmap.icon_night)
            BrightnessTools.setBrightness(mActivity, 40)
        }
        isNightMode = !isNightMode
    }

    /**
     * With the menu open, back hides the menu and still passes the key to super. With the menu
     * closed, the key passes on only if the comic is already on the shelf; otherwise it is
     * consumed while the shelf dialog is open.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var backPress = true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMenuShow) {
                hideSetting()
                backPress = super.onKeyDown(keyCode, event)
            } else {
                if (addToShelf())
                    backPress = super.onKeyDown(keyCode, event)
                else
                    backPress = true
            }

        } else {
            backPress = super.onKeyDown(keyCode, event)
        }
        return backPress
    }
    //更新书签状态
    fun updateBookmarkstate() {
        val bookBean = BookBean()
        bookBean.chapter_index = now_chapterId
        bookBean.web_url = mWebRule!!.url
        bookBean.name = mComicData.name
        if (SqlDataUtils.selectBookmarkByName(bookBean)){
            findViewById<TextView>(R.id.tv_comicmark).setCompoundDrawablesWithIntrinsicBounds(this.getDrawable(R.mipmap.icon_bookmark_minus), null, null, null)
        }else
            findViewById<TextView>(R.id.tv_comicmark).setCompoundDrawablesWithIntrinsicBounds(this.getDrawable(R.mipmap.icon_bookmark_add), null, null, null)

    }
    //定位当前阅读位置
    private fun readToSite(index: Int, topY: Int) {
        comic_recyclerview.postDelayed({
            if (index > 0) {
                val layoutManager = comic_recyclerview.layoutManager as LinearLayoutManager?
                layoutManager!!.scrollToPositionWithOffset(index, topY)
            }
        }, 500)
        comic_recyclerview.postDelayed({ hideLoadDialog() }, 1000)
    }

    /**
     * Returns true when SqlDataUtils.selectBookIsNot(name, 2) returns true, and the caller may
     * then close. Otherwise it shows the shelf dialog and returns false. Position 0 finishes
     * without saving; any other choice saves the current chapter and page, sends message 1000 to
     * the "shelf_book" handler if one is registered, uploads for logged-in users and finishes.
     */
    private fun addToShelf(): Boolean {
        var isAddShelf = false
        isAddShelf = SqlDataUtils.selectBookIsNot(mComicData.name, 2)
        if (isAddShelf) {
            return true
        }
        GetDialog.addShelfWindow(mActivity, mComicData.comicPic, object : GetDialog.OnClick {
            override fun click(position: Int) {
                if (position == 0) {
                    setResult(2005)
                    finish()
                } else {
                    mBookData.new_chapter = mChapterData!![now_chapterId].name
                    mBookData.chapter_index = now_chapterId
                    mBookData.page_index = now_read_site
                    mBookData.book_read_type = 2
                    SqlDataUtils.addShelf(mBookData)
                    ToastUtils.showMessage(mActivity, "加入书架成功！")
                    //发送更新书架
                    if (QUtils.handlers["shelf_book"] != null) QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
                    //是否自动加入服务器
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
     * Sends a "cases" entry with the current chapter's URL and name.
     */
    private fun addServiceShelf() {
        val params = HashMap<String, Any>()
        params["type"] = "cases"
        params["web_id"] = mComicData.web_id
        params["comic_name"] = mComicData.name
        params["comic_pic"] = mComicData.comicPic
        params["chapter_url"] = mChapterData!![now_chapterId].chapter_url
        params["chapter_name"] = mChapterData!![now_chapterId].name
        RClient.getImpl(mActivity, false).getComicAdd(params, AddServiceShelfCallback())
    }

    //加载上一章、下一章或指定章节数据
    internal fun setChapterCacheData(dataType: Int) {
        if (now_chapterId == -1) return
        //确定加载的章节
        val comicBean = mComicListData!![now_chapterId]

        Logger.i("comicread", "设置章节缓存数据" + "---now_chapterId" + now_chapterId.toString() + "----" + comicBean)

        val chapterId = when (dataType) {
            1 -> comicBean!!.szid                    //上一章
            // At the last chapter xzid is the chapter itself, which reports "no next chapter".
            // With 10 chapters, chapter 9 gets xzid 9.
            2 -> comicBean!!.xzid              //下一章
            else -> now_chapterId                                      //指定章节
        }
        Logger.i("comicread", "设置章节缓存数据" + "---" + dataType.toString() + "----" + chapterId.toString() + "----" + mChapterData!!.size)

        //返回提示信息
        var huifu = ""
        // For types 1 and 2, a target equal to the current chapter is the "no such chapter"
        // marker, so nothing is loaded and only a toast is shown. Type 3 reloads the current one.
        if (chapterId == now_chapterId && dataType != 3) {
            huifu = if (dataType == 1) "已经是第一话了"
            else if (dataType == 2) "没有下一话了"
            else "章节数据异常"
        } else {
            if (dataType == 1 || dataType == 3) {
                //切换章节时 清空列表数据
                mComicAdapter = ComicImgAdapter(mActivity, mBookData, null, clickAdapter)
                comic_recyclerview.adapter = mComicAdapter
                mReadShowData.clear()
            }
            //查询是否有数据
            if (mComicListData!![chapterId] == null || now_chapterId == begin_chapterId) {
                getReadContent(chapterId)
                // This return skips the refresh and load-more completion below; getReadContent's
                // local path calls both itself.
                return
            } else {
                val comicBean1 = mComicListData!![chapterId]
                //当前阅读进度页面切换
                now_chapterId = chapterId
                mComicAdapter.setList(comicBean1!!.image!!.toMutableList(), mBookData)
                mComicAdapter.notifyDataSetChanged()
                setReadIndexData(comicBean1)
                comic_recyclerview.post  { setReadMessage(comic_recyclerview) }
                hideLoadDialog()
                Logger.i("comicread", "设置章节缓存数据" + "---chapterId--" + chapterId.toString() + "---now_chapterId--" + now_chapterId + "----" + comicBean1.image!!.toString())
            }
        }
        if (huifu != "")
            ToastUtils.showMessage(mActivity, huifu)
        //关闭刷新的
        if (dataType == 1) {
            comic_recyclerview.refreshComplete()
        } else if (dataType == 2) {
            comic_recyclerview.loadMoreComplete()
        }
    }

    /**
     * Maps the top visible child to its mReadShowData entry. Example: position 12 holding chapter
     * 3, page 5 of 20 sets now_chapterId to 3, moves the seek bar to 3, sets now_read_site to 5
     * and shows "name - 5/20". A position with no entry leaves all of these unchanged, but the
     * clock still updates.
     */
    private fun setReadMessage(recyclerView: RecyclerView) {
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
        val topView = recyclerView.getChildAt(0)
        if (topView != null) {
            val position = linearLayoutManager!!.getPosition(topView)
            val comicReadBean = mReadShowData[position]
            if (comicReadBean != null) {
                now_chapterId = comicReadBean.chapterId
                findViewById<SeekBar>(R.id.comic_seekBar).progress = now_chapterId
                val name = mChapterData!![now_chapterId].name ?: ""
                val pageIndex = comicReadBean.pageIndex
                val chapterNum = comicReadBean.chapterNum
                now_read_site = pageIndex
                findViewById<TextView>(R.id.comic_read_site).text = "$name - " + pageIndex + "/" + chapterNum
                Logger.i("comicread", "设置阅读位置信息" + "----now_chapterId---" + now_chapterId.toString() + "----" + position.toString() + "----" + mReadShowData.size.toString() + "----" + comicReadBean.toString())
            }
            val calendar = Calendar.getInstance()
            findViewById<TextView>(R.id.tv_time).text = calendar.get(Calendar.HOUR_OF_DAY).toString() + ":" + calendar.get(Calendar.MINUTE)
        }
    }

    /**
     * Tries the local image cache first and falls back to init/jiexi for the parse token, then the
     * parse service for the chapter's images. The chapter needs a database id, as assigned by
     * addCacheChapter.
     */
    internal fun getReadContent(chapterId: Int, toIndex: Int = 0, topY: Int = 0) {
        // The local path is used only when chapterId is inside the chapter list and cached images
        // exist. A chapter of 4 images or fewer, say 3, then calls setChapterCacheData(2) at once
        // to load the next chapter. Otherwise the network request passes chapterId, toIndex and
        // topY on to ReadContentCallback.
        if (chapterId < mChapterData!!.size) {
            //缓存查询
            val comicImgBean = SqlDataUtils.getComicImg(mChapterData!![chapterId].id!!.toInt())
            val comicImg = comicImgBean.image
            if (comicImg!!.size > 0 && comicImgBean != null) {
                //获取成功
                now_chapterId = chapterId
                Logger.i("compared", "获取阅读内容信息SqlDataUtils" + "---now_chapterId--" + now_chapterId.toString())
                setComicShowData(comicImgBean)
                //关闭刷新的
                comic_recyclerview.loadMoreComplete()
                comic_recyclerview.refreshComplete()
                if (comicImgBean.image!!.size <= 4) {
                    //设置下一章缓存数据
                    setChapterCacheData(2)
                }
                return
            }
        }
        val params = LinkedHashMap<String, Any>()
        params["type"] = "comic"
        RClient.getImpl(mActivity, false).getInitUrl(params, ReadContentCallback(this, params, chapterId, toIndex, topY))
    }

    internal fun setComicShowData(comic: ComicBean, toIndex: Int = 0, topY: Int = 0) {

        // Neighbour links used by setChapterCacheData and the scroll preload. For chapter 5 of 10:
        // szid 4, xzid 6. Chapter 0 gets szid 0 and chapter 9 xzid 9, the chapter itself, which
        // setChapterCacheData reads as "no such chapter".
        comic.zid= now_chapterId
        // The same neighbour rule appears again in preloadComicData and must stay the same in both
        // places.
        comic.szid = if (now_chapterId - 1 <= 0) 0 else now_chapterId - 1
        comic.xzid = if (now_chapterId < mChapterData!!.size - 1) now_chapterId + 1 else mChapterData!!.size - 1

        // Makes the chapter available to setChapterCacheData and to the preload check in
        // recyclerScroll.
        mComicListData!![now_chapterId] = comic
        mComicAdapter.setList(comic.image!!.toMutableList(), mBookData)
        Logger.i("comicread", "设置显示内容----now_chapterId--" + now_chapterId.toString() + "----" + comic.zid.toString() + "---" + comic.szid.toString() + "---" + comic.xzid.toString())
        try {
            // setReadMessage waits 1000 ms so the new images are laid out before the top child is
            // read.
            comic_recyclerview.postDelayed({
                Logger.i("comicread", "postDelayed..setReadMessage")
                setReadMessage(comic_recyclerview)
            }, 1000)
        } catch (e: Exception) {
            Logger.e("comicRead", "设置阅读位置异常")
        }

        //设置默认漫画阅读模式
        if (!CatchUtils.getReadModel()) {
            mConfig.read_type = true
            changeReadPage()
        }
        setReadIndexData(comic)
        // A positive toIndex restores a saved position, and readToSite closes the dialog
        // afterwards; otherwise the dialog closes now.
        if (toIndex > 0) {
            //跳转到当前阅读位置
            try {
                readToSite(toIndex, topY)
            } catch (e: Exception) {
                Logger.i("ComicReadActivity", "滑动异常...")
            }

        } else {
            hideLoadDialog()
        }
    }

    /**
     * Fills mComicListData[index] from the database with the same zid, szid and xzid rule as
     * setComicShowData. If no images are cached it fetches them through PreloadChapterCallback.
     * Nothing here changes the display or now_chapterId.
     */
    private fun preloadComicData(index: Int) {

        val comicBean1 = SqlDataUtils.getComicImg(mChapterData!![index].id!!.toInt())
        if (comicBean1 != null && comicBean1.image!!.size > 0) {
            //数据查询到 存储数据 缓存数据到当前页面
            Logger.i("comicread", "预加载SqlDataUtils" + "----now_chapterId" + now_chapterId.toString() + "----index" + index.toString() + "----" + comicBean1.toString())
            comicBean1.zid = index
            comicBean1.szid = if (index - 1 <= 0) 0 else index - 1
            comicBean1.xzid = if (index < mChapterData!!.size - 1) index + 1 else mChapterData!!.size - 1
            mComicListData!![index] = comicBean1
        } else {
            val params = LinkedHashMap<String, Any>()
            params["type"] = "comic"
            RClient.getImpl(mActivity, false).getInitUrl(params, PreloadChapterCallback(this, params, index))
        }
    }

    /**
     * Writes one row per image: mid is the comic's database id, zid the chapter's database id (not
     * its list index) and read_page the 0-based image index. The chapter's state is then set to
     * the image count as text, for example "12".
     */
    internal fun addComicImgCache(comicImgs: List<String>, itemBean: Chapter) {
        val size = comicImgs.size
        for (i in 0 until size) {
            val comicBeanAdd = ComicBean()
            comicBeanAdd.mid = mComicData.id.toInt()
            comicBeanAdd.zid = itemBean.id!!.toInt()
            comicBeanAdd.read_page = i
            comicBeanAdd.comicPic =  comicImgs[i]
            Logger.i("addComicImgCache", "准备插入漫画图片缓存$comicBeanAdd")
            SqlDataUtils.addComicImg(comicBeanAdd)
        }
        SqlDataUtils.updateComicChapterState(itemBean.id!!.toInt(), comicImgs.size.toString())

    }

    /**
     * Appends after the existing keys. Example: 15 entries already present and a chapter of 8
     * images add keys 15..22 with pages 1..8 of 8. This stays correct only while adapter positions
     * follow the same order as the images appended here.
     */
    private fun setReadIndexData(data: ComicBean) {
        val size = mReadShowData.size
        val imgSize = data.image!!.size
        for (i in 0 until imgSize) {
            Logger.i("11111111", "图片信息： " + data.zid.toString() + "----" + i + "----" + size)
            mReadShowData[size + i] = ComicReadBean(data.zid, data.name, i + 1, data.image!!.size)
        }
    }

    /**
     * Saves chapter, page and read type to the shelf and history. Logged-in users also upload the
     * read record, plus the shelf entry when selectBookIsNot finds the comic on the shelf.
     */
    private fun addReadRecord() {
        mBookData.page_index = now_read_site
        mBookData.new_chapter = mChapterData!![now_chapterId].name
        mBookData.chapter_index = now_chapterId
        mBookData.book_read_type = 2
        SqlDataUtils.updateShelf(mBookData)
        SqlDataUtils.addReadHistory(mBookData)
        //当前用户登录
        if (QUtils.user.isLogin) {
            uploadData("read")
            if (SqlDataUtils.selectBookIsNot(mComicData.name, 2)) uploadData("cases")
        }
    }

    /**
     * type is "read" or "cases". chapter_url here is mComicData.chapter_url, the chapter list URL
     * copied in initParameter; the chapter itself is identified by chapter_xid and chapter_page.
     */
    fun uploadData(type: String) {
        val params = HashMap<String, Any>()
        params["type"] = type
        params["web_id"] = mWebRule!!.id
        params["comic_name"] = mComicData.name
        params["comic_pic"] = mComicData.comicPic
        params["chapter_url"] = mComicData.chapter_url
        params["chapter_name"] = mChapterData!![now_chapterId].name
        params["chapter_xid"] = now_chapterId
        params["chapter_page"] = now_read_site
        RClient.getImpl(mActivity, false).getComicAdd(params, ComicReadUploadCallBack())
    }

    //显示dialog
    internal fun showLoadDialog() {
            findViewById<ConstraintLayout>(R.id.root_layout).visibility = View.GONE
            if (loadDialog != null) {
                loadDialog!!.dismiss()
            }
            loadDialog = LoadDialogFragment()
            loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
            loadDialog!!.show(supportFragmentManager, "")
    }

    //隐藏dialog
    private fun hideLoadDialog() {
        findViewById<ConstraintLayout>(R.id.root_layout).visibility = View.VISIBLE
        if (loadDialog != null) {
            loadDialog!!.dismiss()
        }
    }

    /**
     * Only RESULT_OK results are handled. After login (2001) or the VIP page (2002), ads leave the
     * list when the user is VIP or the VIP page was visited, and the data reloads. A video result
     * stores the time and removes the ads. A chapter pick jumps to chapter_index, default 0. A new
     * source asks for confirmation; position 0 cancels, and a web_id of 0 is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2001 || requestCode == 2002) {
                if (QUtils.user.vip == 1 || requestCode == 2002) {
                    mComicAdapter = ComicImgAdapter(mActivity, mBookData, null, clickAdapter)
                    comic_recyclerview.adapter = mComicAdapter
                    mComicAdapter.showAd = false
                }
                hideSetting()
                initData()
            } else if (requestCode == REQUEST_VIDEO) {
                ToastUtils.showMessage(mActivity, "看视频完成~!")
                CatchUtils.lookAdTime(Date().time / 1000)
                mComicAdapter = ComicImgAdapter(mActivity, mBookData, null, clickAdapter)
                mComicAdapter.showAd = false
                comic_recyclerview.adapter = mComicAdapter
                findViewById<FrameLayout>(R.id.comic_layout_adv).visibility = View.GONE
                findViewById<TextView>(R.id.tv_cancel_ad).visibility = View.GONE
                hideSetting()
                initData()
            } else if (requestCode == REQUEST_UPDATE_CHAPTER) {
                val index = data!!.getIntExtra("chapter_index", 0)
                Logger.i("bookRead", "获取到的下标：$index")
                mComicData.read_xid = index
                now_chapterId = index
                //开始请求数据
                showLoadDialog()
                setChapterCacheData(3)
            } else if (requestCode == REQUEST_CHANGE_SOURCE) {
                GetDialog.commonConfirmPop(mActivity, "切换站源", "切换站源将清空缓存！", object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        if (position == 0) {

                        } else {
                            // Resets the rule, the book's site fields and the shown images before
                            // initData builds the chapter list again for the new site.
                            if (data!!.getIntExtra("web_id", 0) != 0) {
                                showLoadDialog()
                                val webid = data.getIntExtra("web_id", 0)
                                var weburl: String? = data.getStringExtra("web_url")

                                mWebRule = CatchUtils.getOneRule(webid, "comic")
                                mBookData.web_id = webid
                                mBookData.web_url = if (weburl == null) "" else weburl
                                mBookData.book_source = mWebRule!!.name
                                mBookData.chapter_list_url = ""
                                if (mChapterData != null) mChapterData!!.clear()
                                mComicAdapter.mData!!.clear()
                                initData()
                                ToastUtils.showMessage(mActivity, "更换到" + mWebRule!!.name)
                            }


                        }
                    }
                })
            }
        }


    }

    /**
     * super.finish comes first, so the Activity closes even if saving the reading record throws;
     * any exception from addReadRecord is discarded. Every path that finishes this Activity,
     * including the shelf dialog, saves the record through here.
     */
    override fun finish() {
        super.finish()
        try {
            addReadRecord()
        } catch (e: Exception) {
        }

    }
}
