/*
 * Shows one video title and plays its episodes. onCreate reads name, web_id and playIndex from the
 * intent and calls initData, which starts two independent loads. getDetailsData scrapes the
 * details on a worker thread, then setShowData fills the page and calls getEpisodeList, whose
 * reply hands one episode to play; getRecoList fills the recommendation grid. mBook, mEpisodeList
 * and playIndex are the state these steps share. A click on a recommendation swaps in a fresh
 * mBook, and the async replies compare against it, so results for an earlier title are dropped.
 */
package com.talnodex.yuelai.video.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.EpisodeBean
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.ui.adapter.BookShowAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.ui.view.MyGridView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils

/**
 * 影视详情与播放：按 name 和 web_id 用影视站源规则抓取名称、封面、简介和播放页，
 * 从解析服务取剧集列表（lists），播放 playIndex 对应的剧集（解析服务返回播放地址）；
 * 播放即记入观看历史（类型 3），可加入影视书架，登录后同步到服务器（vod/add），并显示推荐（vod/reco）。
 */
class VideoDetailsActivity : BaseActivity() {
    /**
     * Replaced by a new object when a recommendation is opened, so the callbacks can compare
     * references to spot replies meant for an earlier title.
     */
    private var mBook = BookBean()
    /**
     * Filled by getEpisodeList; its positions match the episode grid and are the indices that play
     * takes.
     */
    private var mEpisodeList: List<EpisodeBean> = listOf()
    /**
     * Indexed by the position clicked in the recommendation grid, so it has to stay the list that
     * grid's adapter was built from.
     */
    private var mRecoList: List<BookBean> = listOf()
    /**
     * Episode to play. It comes from the intent, is clamped to the list once episodes arrive, and
     * is overwritten by each play call.
     */
    private var playIndex = 0
    /**
     * Loading dialog for the details fetch, kept so it can be dismissed on reload, on display and
     * in onDestroy.
     */
    private var customDialog: CustomDialog? = null

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_details)
        findViewById<TextView>(R.id.top_title).text = "影视详情"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.video_tv_add_shelf).setOnClickListener(MyClick())
        StatusBarUtil.setStatusTextColor(true, this)
        // Both extras are required: a missing name becomes "" and a missing web_id reads as 0, and
        // either one ends the activity before the player is set up.
        mBook.name = intent.getStringExtra("name") ?: ""
        mBook.web_id = intent.getIntExtra("web_id", 0)
        playIndex = intent.getIntExtra("playIndex", 0)
        if (mBook.name == "" || mBook.web_id == 0) {
            ToastUtils.showMessage(mActivity, "获取详情数据信息异常")
            finish()
            return
        }
        val videoView = findViewById<VideoView>(R.id.video_view)
        videoView.setMediaController(MediaController(this))
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // the toast is the only notice.
        videoView.setOnErrorListener { _, _, _ ->
            ToastUtils.showMessage(mActivity, "播放失败")
            true
        }
        findViewById<MyGridView>(R.id.video_gv_episode).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ -> play(position) }
        // 点击推荐在本页重新加载该影视
        findViewById<MyGridView>(R.id.video_gv_reco).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                videoView.stopPlayback()
                // Playback is stopped first so the old episode does not keep running while the new
                // title loads; mBook becomes a new object rather than changed fields, so pending
                // callbacks still hold the old reference and fail their identity check.
                mBook = BookBean()
                mBook.name = mRecoList[position].name
                mBook.web_id = mRecoList[position].web_id
                mEpisodeList = listOf()
                // Reset together with the episode list so the new title starts from its first
                // episode.
                playIndex = 0
                initData()
            }
        initData()
    }

    /**
     * The two loads run side by side; the recommendations do not depend on the details.
     */
    private fun initData() {
        getDetailsData()
        getRecoList()
    }

    /**
     * 在工作线程按站源规则抓取详情，完成后回到主线程显示；期间换了影视则丢弃旧结果。
     */
    private fun getDetailsData() {
        // Dismisses a dialog left by an earlier load before a new one opens.
        customDialog?.dismiss()
        customDialog = CustomDialog(mActivity)
        customDialog!!.show()
        // book is the same object as mBook here; holding it lets the UI-thread block tell whether
        // mBook has been replaced since.
        val book = mBook
        book.book_read_type = 3
        // The source rule for this web_id among the "video" rules; its url and name become the
        // title's source fields.
        val rule = CatchUtils.getOneRule(book.web_id, "video")
        book.web_url = rule.url
        book.book_source = rule.name
        Thread {
            // Runs off the main thread and is handed this book, whose fields setShowData reads
            // afterwards.
            WebDataUtils.getWebDataByRule(rule, book.name, book)
            runOnUiThread {
                // isDestroyed keeps the callback from touching views after the screen is gone.
                if (!isDestroyed && book === mBook) setShowData()
            }
        }.start()
    }

    private fun setShowData() {
        customDialog?.dismiss()
        findViewById<TextView>(R.id.video_tv_name).text = mBook.name
        // The two fields are joined by a space and trimmed, so an empty classify with state "end"
        // shows "end" rather than " end".
        findViewById<TextView>(R.id.video_tv_state).text = "${mBook.classify} ${mBook.book_state}".trim()
        findViewById<TextView>(R.id.video_tv_source).text = mBook.book_source
        findViewById<TextView>(R.id.video_tv_intro).text = mBook.describe
        QUtils.loadImage(
            findViewById<ImageView>(R.id.video_iv_cover), mBook.book_img,
            GlideRoundedCornersTransform(mActivity, 5f, GlideRoundedCornersTransform.CornerType.ALL)
        )
        // Shelf membership is looked up by name with type 3, the same check addRecord makes before
        // it updates the shelf.
        findViewById<TextView>(R.id.video_tv_add_shelf).text =
            if (SqlDataUtils.selectBookIsNot(mBook.name, 3)) "已加入" else "加入书架"
        // An empty play-page address means the scrape found nothing, so no episode request is
        // made.
        if (mBook.chapter_list_url == "") {
            ToastUtils.showMessage(mActivity, "获取数据失败，请更换其它站源")
            return
        }
        getEpisodeList()
    }

    /**
     * 剧集列表来自解析服务 lists（参数 url 为播放页地址），取到后播放 playIndex 对应的一集。
     */
    private fun getEpisodeList() {
        val map = LinkedHashMap<String, Any>()
        map["url"] = mBook.chapter_list_url
        // Captured so that a reply arriving after a switch to a recommendation is ignored.
        val book = mBook
        RClient.getImpl(mActivity, false).getVideoList(map, object : ResponseCallBack<BaseBean<EpisodeBean>> {
            override fun success(resultBean: BaseBean<EpisodeBean>?) {
                if (book !== mBook) return
                mEpisodeList = resultBean?.list ?: listOf()
                // The grid shows episode names only, and its positions stay aligned with
                // mEpisodeList.
                findViewById<MyGridView>(R.id.video_gv_episode).adapter =
                    ArrayAdapter(mActivity, android.R.layout.simple_list_item_1, mEpisodeList.map { it.name })
                if (mEpisodeList.isEmpty()) {
                    ToastUtils.showMessage(mActivity, "暂无剧集")
                    return
                }
                // Clamps an out-of-range start index: with three episodes and playIndex 5 from the
                // intent, episode 0 plays.
                play(if (playIndex in mEpisodeList.indices) playIndex else 0)
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg ?: "获取剧集失败")
            }
        })
    }

    /**
     * 向解析服务（type=video，url 为剧集地址）取播放地址并播放，同时记入观看历史。
     */
    private fun play(index: Int) {
        // Set before addRecord, which reads playIndex to pick the episode it records.
        playIndex = index
        val episode = mEpisodeList[index]
        // The label and the history change before the address arrives, so a failed lookup still
        // leaves a history entry.
        findViewById<TextView>(R.id.video_tv_playing).text = "正在播放：${episode.name}"
        addRecord()
        val map = LinkedHashMap<String, Any>()
        map["type"] = "video"
        map["url"] = episode.url
        RClient.getImpl(mActivity, false).getAnalysisData(map, object : ResponseCallBack<AnalysisBean> {
            override fun success(resultBean: AnalysisBean?) {
                // Drops a reply for an episode that is no longer selected: tap episode 2 and then
                // 4, and the late answer for 2 returns here.
                if (index != playIndex) return
                val url = resultBean?.url ?: ""
                if (url == "") {
                    ToastUtils.showMessage(mActivity, "获取播放地址失败")
                    return
                }
                val videoView = findViewById<VideoView>(R.id.video_view)
                videoView.setVideoURI(Uri.parse(url))
                videoView.start()
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(mActivity, msg ?: "获取播放地址失败")
            }
        })
    }

    /**
     * 观看记录：本地历史（在书架中时一并更新书架进度），登录后上传 read 记录。
     */
    private fun addRecord() {
        mBook.book_read_type = 3
        mBook.chapter_index = playIndex
        mBook.new_chapter = mEpisodeList[playIndex].name
        // A video has no pages, so the page position recorded is always 0.
        mBook.page_index = 0
        SqlDataUtils.addReadHistory(mBook)
        // The shelf copy gets the new progress only when the title is already on the shelf.
        if (SqlDataUtils.selectBookIsNot(mBook.name, 3)) SqlDataUtils.updateShelf(mBook)
        if (QUtils.user.isLogin) uploadData("read")
    }

    /**
     * 同步到服务器：type 为 cases（书架）或 read（历史），键名与登录同步服务一致。
     */
    private fun uploadData(type: String) {
        val params = HashMap<String, Any>()
        params["type"] = type
        params["web_id"] = mBook.web_id
        params["comic_name"] = mBook.name
        params["comic_pic"] = mBook.book_img
        params["chapter_url"] = mBook.chapter_list_url
        params["chapter_name"] = mBook.new_chapter
        // chapter_xid and chapter_page carry the episode index and page 0 as addRecord last set
        // them.
        params["chapter_xid"] = mBook.chapter_index
        params["chapter_page"] = mBook.page_index
        RClient.getImpl(mActivity, false).getVideoAdd(params, object : ResponseCallBack<VideoBean> {
            override fun success(resultBean: VideoBean?) {
                Logger.i("videoDetails", "同步影视${type}记录成功...")
            }

            override fun fail(msg: String?) {
                Logger.i("videoDetails", "保存异常：$msg")
            }
        })
    }

    private fun getRecoList() {
        val map = LinkedHashMap<String, Any>()
        // Asks for six titles; the request carries no title, so its reply is not checked against
        // mBook.
        map["size"] = 6
        RClient.getImpl(mActivity, false).getVideoReco(map, object : ResponseCallBack<BaseBean<BookBean>> {
            override fun success(resultBean: BaseBean<BookBean>?) {
                mRecoList = resultBean?.list ?: listOf()
                findViewById<MyGridView>(R.id.video_gv_reco).adapter = BookShowAdapter(mActivity, mRecoList)
                // The recommendation heading is hidden when the list comes back empty.
                findViewById<TextView>(R.id.video_tv_reco).visibility =
                    if (mRecoList.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun fail(msg: String?) {
                Logger.i("videoDetails", "推荐获取异常：$msg")
            }
        })
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> finish()
            R.id.video_tv_add_shelf -> {
                // Nothing is added until the details have produced a play-page address.
                if (mBook.chapter_list_url == "") return
                // A return of 1 is taken as a new row; any other value is reported as already on
                // the shelf.
                if (SqlDataUtils.addShelf(mBook) == 1) {
                    ToastUtils.showMessage(mActivity, "添加书架成功！")
                    findViewById<TextView>(R.id.video_tv_add_shelf).text = "已加入"
                    // 影视书架以 "shelf_cartoon" 注册，1000 为刷新
                    QUtils.handlers["shelf_cartoon"]?.sendEmptyMessage(1000)
                } else {
                    ToastUtils.showMessage(mActivity, "已在书架中！")
                }
                // The server copy is sent whether or not the local add was new.
                if (QUtils.user.isLogin) uploadData("cases")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback while the screen is not in front.
        findViewById<VideoView>(R.id.video_view).pause()
    }

    override fun onDestroy() {
        customDialog?.dismiss()
        // Releases the player and the dialog before the base class tears down.
        findViewById<VideoView>(R.id.video_view).stopPlayback()
        super.onDestroy()
    }
}
