/*
 * Shows the detail page for one book or comic and keeps it in sync with the local shelf. It reads
 * the name, site id and type from the launching intent, looks up that site's rule, and fills mBook
 * in place on a background thread before drawing the page on the UI thread. At the same time it
 * asks the server for a recommendation grid and loads an interstitial ad and a native express ad.
 * mBook is the shared state: grid clicks, source switches and onActivityResult all rewrite its
 * web_id or name and then reload. Most click actions wait until its chapter_list_url is filled.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.BookShowAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.AutoTextView
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.HeaderImageView
import com.talnodex.yuelai.ui.view.MyGridView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenSizeUtils
import com.talnodex.yuelai.utils.ShareUtil
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.ViewUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.sjm.sjmsdk.ad.SjmAdError
import com.sjm.sjmsdk.ad.SjmInterstitialAd
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener
import com.sjm.sjmsdk.ad.SjmNativeExpressAd
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener
import com.sjm.sjmsdk.ad.SjmSize

import java.util.Date

class BookDetailsActivity : BaseActivity() {
    /**
     * The one record this page shows; the scrape fills it in place, and it is passed whole as an
     * extra to the reader and directory screens.
     */
    private var mBook = BookBean()
    var hyperspaceJumpAnimation: Animation?=null
    /**
     * Request code for WebsiteListActivity; onActivityResult only handles results that carry it.
     */
    private var SOURCE_CODE = 101
    /**
     * Guards loadChaPin against a second load: it is set before loading and cleared on ad error or
     * close, so a call made while an ad is pending returns at once.
     */
    var isload = false
    /**
     * Tells setContentText which way to go next: false collapses the description to two lines and
     * true expands it. Each toggle flips the flag.
     */
    private var isContentShow = false
    /**
     * Measured line count of the full description; 0 means it has not been measured yet, so it is
     * measured once and reused.
     */
    private var lineCountContent = 0
    private var customDialog: CustomDialog? = null
    /**
     * Either "book" or "comic". Any other value leaves book_read_type unchanged and skips every
     * type-specific branch.
     */
    private var mType = ""
    private var likeAdapter: BookShowAdapter? = null
    /**
     * Recommendation list, indexed by grid position in the item click listener. It is reset to an
     * empty list before each request.
     */
    private var likeBookDataBean: List<BookBean>? = null
    lateinit var sjmInterstitialAd: SjmInterstitialAd
    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    /**
     * mActivity is set before initView, initData and the ad loads because each of them passes it
     * to helpers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.book_details_activity)
        mActivity = this
        initView()
        initData()
        loadChaPin()
        loadExpress()
    }

    /**
     * Creates an interstitial ad and shows it as soon as it finishes loading. The isload flag
     * keeps overlapping loads out.
     */
    private fun loadChaPin() {
        if (isload) {
            return
        }
        isload = true
        sjmInterstitialAd = SjmInterstitialAd(mActivity, "165d10000670",
            object : SjmInterstitialAdListener {
                override fun onSjmAdLoaded() {
                    sjmInterstitialAd.showAd(mActivity)
                }

                override fun onSjmAdError(sjmAdError: SjmAdError?) {
                    isload = false
                }

                override fun onSjmAdClosed() {
                    isload = false
                }

                override fun onSjmAdClicked() {
                }

                override fun onSjmAdShow() {
                }


            })


        sjmInterstitialAd.loadAd()

    }

    /**
     * Loads a native express ad into list_adContainer, which is hidden when the ad fails or is
     * closed.
     */
    private fun loadExpress() {

        val nativeExpressAd = SjmNativeExpressAd(
            mActivity,
            "165d10000672",
            object : SjmNativeExpressAdListener {
                override fun onSjmAdLoaded() {}
                override fun onSjmAdError(sjmAdError: SjmAdError?) {
                    findViewById<FrameLayout>(R.id.list_adContainer).visibility = View.GONE
                }

                override fun onSjmAdClosed() {
                    findViewById<FrameLayout>(R.id.list_adContainer).visibility = View.GONE
                }

                override fun onSjmAdClicked() {}
                override fun onSjmAdShow() {}
            }, findViewById<FrameLayout>(R.id.list_adContainer)
        )

        // Clears anything left in the container before the new ad loads into it.
        findViewById<FrameLayout>(R.id.list_adContainer).removeAllViews()
        nativeExpressAd.setSize(SjmSize(340, 0))
        nativeExpressAd.loadAd()

    }

    /**
     * Registers clicks, reads the intent extras into mBook and sets up the scroll and grid
     * listeners. It finishes the activity when no site id was passed.
     */
    private fun initView() {
        findViewById<View>(R.id.tv_break).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_share).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_bookContent).setOnClickListener(MyClick())
        findViewById<View>(R.id.add_shelf).setOnClickListener(MyClick())
        findViewById<View>(R.id.continue_read).setOnClickListener(MyClick())
        findViewById<View>(R.id.more_source).setOnClickListener(MyClick())
        findViewById<View>(R.id.tv_hint_3).setOnClickListener(MyClick())
        findViewById<View>(R.id.iv_contentMore).setOnClickListener(MyClick())
        val book_name = findViewById<TextView>(R.id.book_name)
        FontUtils.setTextBold(book_name)
        val decorView = window.decorView
        // Lets the layout extend under the status bar, so the top menu starts transparent over the
        // cover background.
        val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = option
        // The name extra is required; the !! throws if it is missing.
        mBook.name = intent.getStringExtra("name")!!;
        mBook.web_id = intent.getIntExtra("web_id", 0)
        // The template turns a missing extra into the text "null", which matches neither "book"
        // nor "comic".
        mType = "${intent.getStringExtra("type")}"

        // tv_hint_3 opens the chapter directory and is shown only for books; comics hide it.
        if (mType == "book") {
            mBook.book_read_type = 1;
            findViewById<TextView>(R.id.tv_hint_3).visibility = View.VISIBLE
        } else if (mType == "comic") {
            mBook.book_read_type = 2;
            findViewById<TextView>(R.id.tv_hint_3).visibility = View.GONE
        }
        // A web_id of 0 means the extra was missing or invalid, so the page shows a toast and
        // closes instead of loading.
        if (mBook.web_id == 0) {
            ToastUtils.showMessage(mActivity, "获取详情数据信息异常")
            finish()
            return;
        }
        FontUtils.setTextBold(findViewById<TextView>(R.id.book_name))
        FontUtils.setTextBold(findViewById<TextView>(R.id.tv_hint_1))
        FontUtils.setTextBold(findViewById<TextView>(R.id.tv_hint_2))
        FontUtils.setTextBold(findViewById<TextView>(R.id.tv_hint_3))
        FontUtils.setTextBold(findViewById<TextView>(R.id.tv_hint_4))

        // Past 50 px of scroll, the top bar turns solid, the status bar switches to light mode and
        // the title appears. Scrolling back to 50 or less restores the transparent full-screen
        // look.
        findViewById<ScrollView>(R.id.scrollView).setOnScrollChangeListener { v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > 50) {
                findViewById<ConstraintLayout>(R.id.top_menu_layout).setBackgroundColor(getColor(R.color.menu_color))
                StatusBarUtil.StatusBarLightMode(mActivity)
                findViewById<TextView>(R.id.content_title).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.top_menu_layout).setBackgroundColor(getColor(R.color.transparent))
                StatusBarUtil.setFullScreen(mActivity, 0)
                findViewById<TextView>(R.id.content_title).visibility = View.GONE
            }
        }
        // A tap on a recommendation reuses this page. For example, tapping position 2 copies
        // likeBookDataBean[2]'s name and web_id into mBook and reloads details and
        // recommendations. Other mBook fields keep their old values until the scrape overwrites
        // them.
        findViewById<MyGridView>(R.id.gr_layout).onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, l ->
            Logger.i("detailsActivity", "当前点击" + position)
            val bookDataBean = likeBookDataBean!![position]
            mBook.name = bookDataBean.name
            mBook.web_id = bookDataBean.web_id
            initData()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Draws the scraped mBook. It runs on the UI thread after getDetailsData and again when the
     * source list returns without RESULT_OK. It reconciles the cache, writes mBook to the shelf
     * table, dismisses the loading dialog, loads the cover, fills the text fields and sets the
     * shelf button state.
     */
    fun setShowData() {
        val bookShelfBean = SqlDataUtils.selectCacheByName(mBook.name, mBook.book_read_type)
        Log.d("test","setShowData")
         // A cached record with web_id 0 counts as absent. If one exists under another site, for
         // example cached web_id 5 while mBook.web_id is 7, its cache rows are deleted by record
         // id.
         if (bookShelfBean.web_id != 0) {
            if (bookShelfBean.web_id != mBook.web_id) {
                SqlDataUtils.deleteCacheBook(bookShelfBean.id.toInt())
            }
        }
        bookShelfBean.web_id = mBook.web_id
        bookShelfBean.name = mBook.name

        SqlDataUtils.updateShelfById(mBook)

        // Closes the loading dialog that getDetailsData opened.
        if (customDialog != null) customDialog!!.dismiss()
        if (mType == "comic") {
            // Comic covers load through HeaderImageView with the site rule's header, with
            // comic_load_bg as placeholder and error image. Books use a Glide load with 10-unit
            // rounded corners.
            ViewUtils.setImageBgVague(findViewById(R.id.iv_bg), mBook.book_img) //详情页
            val bookImg = findViewById<HeaderImageView>(R.id.iv_book_img)
            val mBeanWebsite: WebsiteRuleBean =
                CatchUtils.getOneRule(mBook.web_id, "comic")
            bookImg.setUrl(mBook.book_img)
            bookImg.setHeader(mBeanWebsite.header)
            bookImg.setError(R.mipmap.comic_load_bg)
            bookImg.setPlaceholder(R.mipmap.comic_load_bg)
            bookImg.onLoad()
        } else {
            QUtils.loadImage(
                findViewById<HeaderImageView>(R.id.iv_book_img), mBook.book_img,
                GlideRoundedCornersTransform(
                    mActivity,
                    10f,
                    GlideRoundedCornersTransform.CornerType.ALL
                )
            )
        }

        if (mType == "comic") {
            ViewUtils.setImageBgVague(findViewById(R.id.iv_bg), mBook.book_img) //详情页
        }


        // An empty chapter_list_url means the scrape found no chapter list. In the dialog, button
        // 1 opens the source switch and any other choice closes the page.
        if (mBook.chapter_list_url == "") {
            GetDialog.commonConfirmPop(
                mActivity, "获取数据异常", "获取数据失败，请更换其它站源!"
            ) { position -> if (position == 1) changeSource() else finish() }
        }
        findViewById<TextView>(R.id.book_name).text = mBook.name
        findViewById<TextView>(R.id.content_title).text = mBook.name
        findViewById<TextView>(R.id.book_author).text = mBook.author
        // An empty state string shows the default "连载中" label.
        findViewById<TextView>(R.id.book_state).text =
            if (mBook.book_state == "") "连载中" else mBook.book_state
        findViewById<TextView>(R.id.book_classify).text = mBook.classify
        findViewById<TextView>(R.id.tv_bookContent).text = mBook.describe
        findViewById<TextView>(R.id.book_source).text = mBook.book_source
        findViewById<TextView>(R.id.new_chapter).text = "${mBook.new_chapter}"

        // selectBookIsNot returning true means the title is already on the shelf, so the button
        // shows the joined label and the shelf icon in grey.
        if (SqlDataUtils.selectBookIsNot(mBook.name, mBook.book_read_type)) {
            findViewById<TextView>(R.id.add_shelf).text = "已加入"
            findViewById<TextView>(R.id.add_shelf).setCompoundDrawablesWithIntrinsicBounds(
                getDrawable(R.mipmap.detail_btn_icon_bookshelf),
                null, null, null
            );
            findViewById<TextView>(R.id.add_shelf).setTextColor(getColor(R.color.color_99))
        } else {
            findViewById<TextView>(R.id.add_shelf).text = "加入书架"
            findViewById<TextView>(R.id.add_shelf).setTextColor(getColor(R.color.black))
            findViewById<TextView>(R.id.add_shelf).setCompoundDrawablesWithIntrinsicBounds(
                getDrawable(R.mipmap.detail_btn_icon_join),
                null, null, null
            );
        }

        // The first call after a load collapses the description to two lines, because
        // isContentShow starts false.
        setContentText()
        val adTime = CatchUtils.getAdTime()
        val curTime = Date().time / 1000
    }
    /**
     * Starts the details scrape and the recommendation request together; neither waits for the
     * other.
     */
    private fun initData() {
        getDetailsData(mBook.web_id)
        getRecoList()
    }
    /**
     * Replaces any open loading dialog with a new one, picks the site rule by type, records its
     * url and name on mBook, then scrapes on a worker thread. An exception thrown before the
     * thread starts is caught and ignored, and setShowData is not called in that case.
     */
    private fun getDetailsData(web_id: Int) {
        if (customDialog != null) customDialog!!.dismiss()
        customDialog = CustomDialog(mActivity)
        customDialog!!.show()
        try {
            var website: WebsiteRuleBean? = null
            if (mType == "book") {
                website = CatchUtils.getOneRule(web_id, "book")
            } else if (mType == "comic") {
                website = CatchUtils.getOneRule(web_id, "comic")
            }
            mBook.web_url = website!!.url
            mBook.book_source = website.name
            // The scrape runs off the main thread, and the view update is posted back with
            // runOnUiThread because views may only be touched on the UI thread.
            Thread(Runnable {
                WebDataUtils.getWebDataByRule(website,mBook.name,mBook);
                runOnUiThread {
                    setShowData()
                }
            }).start()
        } catch (e: Exception) { }
    }

    /**
     * Requests recommendations sized to fill two grid rows: books use 4 columns and 8 items,
     * comics use 3 columns and 6 items. The result goes to setRecoData.
     */
    private fun getRecoList() {
        likeBookDataBean = ArrayList()
        val hashMap: MutableMap<String, Any> = HashMap()
        if (mType == "book") {
            findViewById<MyGridView>(R.id.gr_layout).numColumns = 4
            hashMap["size"] = 8
            RClient.getImpl(mActivity, false).getBookReco(hashMap, object : ResponseCallBack<BaseBean<BookBean>> {
                override fun success(resultBean: BaseBean<BookBean>?) {
                    Logger.i("bookDetailsActivity", "推荐数据：$resultBean")
                    // The !! throws if the callback delivers a null result.
                    likeBookDataBean = resultBean!!.list
                    setRecoData()
                }
                override fun fail(msg: String?) {
                    Logger.i("bookDetailsActivity", "保存异常：$msg")
                    findViewById<View>(R.id.no_message).visibility = View.GONE
                }
            })
        } else if (mType == "comic") {
            findViewById<MyGridView>(R.id.gr_layout).numColumns = 3
            hashMap["size"] = 6
            RClient.getImpl(mActivity, false).getComicReco(hashMap, object : ResponseCallBack<BaseBean<BookBean>> {
                override fun success(resultBean: BaseBean<BookBean>?) {
                    Logger.i("bookDetailsActivity", "推荐数据：$resultBean")
                    likeBookDataBean = resultBean!!.list
                    setRecoData()
                }

                override fun fail(msg: String?) {
                    Logger.i("bookDetailsActivity", "保存异常：$msg")
                    findViewById<View>(R.id.no_message).visibility = View.GONE
                }
            })
        }
    }

    /**
     * Builds a fresh adapter over the current list each time and hides the empty-state view.
     */
    fun setRecoData() {
        likeAdapter = BookShowAdapter(mActivity, likeBookDataBean)
        findViewById<MyGridView>(R.id.gr_layout).adapter = likeAdapter
        findViewById<TextView>(R.id.no_message).visibility = View.GONE
    }

    /**
     * Every action here, back and share included, is ignored while chapter_list_url is empty,
     * which is the case until a scrape succeeds.
     */
    override fun click(v: View?, arg: Int) {
        if (mBook.chapter_list_url == "") return
        when (v!!.id) {
            R.id.add_shelf -> {

                // new_chapter is cleared before the insert, so the shelf entry starts with no
                // new-chapter text.
                mBook.new_chapter = ""
                val addShelf = SqlDataUtils.addShelf(mBook)
                // A result of 1 means the row was inserted and the button switches to its joined
                // look. A result of 0 means it was already there. Any other value shows no
                // message.
                if (addShelf == 1) {
                    ToastUtils.showMessage(mActivity, "添加书架成功！")
                    findViewById<TextView>(R.id.add_shelf).text = "已加入"
                    findViewById<TextView>(R.id.add_shelf).setTextColor(getColor(R.color.color_99))
                    findViewById<TextView>(R.id.add_shelf)
                        .setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.mipmap.detail_btn_icon_bookshelf), null, null, null);
                    // Notifies whatever handler is registered under "shelf_book" with message
                    // 1000, if one exists.
                    if (QUtils.handlers["shelf_book"] != null) {
                        QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
                    }
                } else if (addShelf == 0) {
                    ToastUtils.showMessage(mActivity, "已在书架中！")
                }
                // Logged-in users also sync the title to the server, whatever the local insert
                // returned.
                if (QUtils.user.isLogin) addServiceShelf()
            }
            R.id.continue_read -> {
                var intent: Intent? = null
                if (mType == "book") {
                    intent = Intent(mActivity, BookReadActivity::class.java)
                    intent.putExtra("book", mBook)
                } else if (mType == "comic") {
                    intent = Intent(mActivity, ComicReadActivity::class.java)
                    intent.putExtra("comic", mBook)
                }
                Logger.i("details_activity", mBook.toString())
                startActivity(intent)
            }

            // Tapping either the description or its arrow flips between collapsed and expanded.
            R.id.iv_contentMore, R.id.tv_bookContent -> {
                setContentText()
            }
            R.id.more_source -> {
                changeSource()
            }
            R.id.tv_break -> {
               finish()
            }
            R.id.tv_share -> {
                // initBean must already be loaded; the !! throws otherwise.
                ShareUtil.shareText(mActivity,QUtils.initBean!!.shareText,QUtils.initBean!!.shareUrl)
            }
            // The directory screen receives the type and the whole mBook.
            R.id.tv_hint_3 -> {
                val intent = Intent(mActivity, ChapterDirActivity::class.java)
                intent.putExtra("type", mType)
                intent.putExtra("data", mBook)
                startActivity(intent)
            }
        }
    }

    /**
     * Opens the source list with the name, current web_id and type. The chosen source comes back
     * through onActivityResult under SOURCE_CODE, and the slide animation replaces the default
     * transition.
     */
    fun changeSource() {
        val intent = Intent(mActivity, WebsiteListActivity::class.java)
        intent.putExtra("bookName", mBook.name)
        intent.putExtra("web_id", mBook.web_id)
        intent.putExtra("type", mType)
        startActivityForResult(intent, SOURCE_CODE)
        overridePendingTransition(R.anim.chapter_in, R.anim.chapter_out)
    }

    /**
     * Posts the shelf entry to the server. The keys depend on type: comic_name and comic_pic for
     * comics, book_name and book_pic otherwise. chapter_name is always sent empty, and success or
     * failure is only logged. An empty name sends nothing.
     */
    private fun addServiceShelf() {
        if (mBook.name == "") return
        val hashMap: MutableMap<String, Any> = HashMap()
        hashMap["type"] = "cases"
        hashMap["web_id"] = mBook.web_id
        hashMap["chapter_url"] = mBook.chapter_list_url
        hashMap["chapter_name"] = ""
        if (mType == "comic") {
            hashMap["comic_name"] = mBook.name
            hashMap["comic_pic"] = mBook.book_img
            RClient.getImpl(mActivity, false).getComicAdd(hashMap, object : ResponseCallBack<ComicBean> {
                override fun success(resultBean: ComicBean?) {
                    Logger.i("bookDetailsActivity", "添加书架成功...")
                }

                override fun fail(msg: String?) {
                    Logger.i("bookDetailsActivity", "保存异常：$msg")
                }
            })
        } else {
            hashMap["book_name"] = mBook.name
            hashMap["book_pic"] = mBook.book_img
            RClient.getImpl(mActivity, false).getBookAdd(hashMap, object : ResponseCallBack<BookBean> {
                override fun success(resultBean: BookBean?) {
                    Logger.i("bookDetailsActivity", "添加书架成功...")
                }

                override fun fail(msg: String?) {
                    Logger.i("bookDetailsActivity", "保存异常：$msg")
                }
            })
        }
    }

    /**
     * Toggles the description between two lines and its full measured height. The height is
     * measured once at screen width minus 32dp. Under 2 lines, the arrow is hidden and the text
     * disabled so taps cannot toggle it. For example, with 5 lines the first call shows 2 lines
     * with setEmptyWidth of 70dp, and the next shows 5 with 0dp.
     */
    private fun setContentText() {
        if (mBook == null) return
        // With no description the method returns before touching the flag, so nothing toggles.
        if (TextUtils.isEmpty(mBook.describe)) {
            return
        }

        //简介显示
        if (lineCountContent == 0) {
            lineCountContent = QUtils.getTextViewLines(
                findViewById<TextView>(R.id.tv_bookContent),
                ScreenSizeUtils.getInstance(mActivity).screenWidth - QUtils.dip2px(mActivity, 32f)
            )
        }
        if (lineCountContent < 2) {
            findViewById<View>(R.id.tv_bookContent).isFocusable = false
            findViewById<View>(R.id.iv_contentMore).visibility = View.GONE
            findViewById<View>(R.id.tv_bookContent).isEnabled = false
        } else {
            findViewById<View>(R.id.iv_contentMore).visibility = View.VISIBLE
            findViewById<View>(R.id.tv_bookContent).isFocusable = true
            findViewById<View>(R.id.tv_bookContent).isEnabled = true
        }

        if (isContentShow) {
            findViewById<AutoTextView>(R.id.tv_bookContent).maxLines = lineCountContent
            findViewById<AutoTextView>(R.id.tv_bookContent).minLines = lineCountContent
            findViewById<AutoTextView>(R.id.tv_bookContent).setEmptyWidth(QUtils.dip2px(mActivity, 0f).toInt())
            isContentShow = !isContentShow
            findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_shown)
        } else {
            findViewById<AutoTextView>(R.id.tv_bookContent).maxLines = 2
            findViewById<AutoTextView>(R.id.tv_bookContent).minLines = 2
            findViewById<AutoTextView>(R.id.tv_bookContent).setEmptyWidth(QUtils.dip2px(mActivity, 70f).toInt())
            isContentShow = !isContentShow
            findViewById<ImageView>(R.id.iv_contentMore).setBackgroundResource(R.mipmap.icon_down_no_shown)
        }
        findViewById<AutoTextView>(R.id.tv_bookContent).text = mBook.describe
        findViewById<AutoTextView>(R.id.tv_bookContent).setAutoText(mBook.describe)

    }

    /**
     * Any result other than RESULT_OK re-runs setShowData with the current mBook. If
     * chapter_list_url is still empty, that shows the failure dialog again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SOURCE_CODE) {
            if (resultCode == RESULT_OK) {
                // A confirm dialog warns that switching clears the cache, and choice 0 cancels.
                // Otherwise the returned web_id is used if it is nonzero; if it is 0, the current
                // site is kept and reloaded.
                GetDialog.commonConfirmPop(
                    mActivity, "切换站源", "切换站源将清空缓存！"
                ) { pos ->
                    if (pos == 0) return@commonConfirmPop
                    else {
                        if (data!!.getIntExtra("web_id", 0) != 0) {
                            mBook.web_id = data.getIntExtra("web_id", 0)
                        }
                        // Clearing chapter_list_url makes click() ignore taps until the new scrape
                        // fills it. setShowData also shows the failure dialog if the scrape leaves
                        // it empty.
                        mBook.chapter_list_url = ""

                        getDetailsData(mBook.web_id)
                    }
                }
            } else {
                setShowData()
            }
        }
    }
}
