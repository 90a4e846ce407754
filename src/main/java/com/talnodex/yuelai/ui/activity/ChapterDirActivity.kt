/*
 * Shows the chapter list of a book or comic passed in the intent, loading it first from the local
 * cache and then refreshing it from the website on a background thread using that site's scraping
 * rule. getChapterData fills mChapterList, and setChapterData pushes the list to ChapterAdapter on
 * the UI thread and then sizes a vertical seek bar. The scroll listener and the seek bar keep each
 * other in step through mItemNum and mListSlide. Tapping a row maps the displayed index back to
 * list order when the list is reversed, then opens the matching reader. A RESULT_OK from a started
 * activity reloads the chapters.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.ChapterAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.ui.view.VerticalSeekBar
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import org.jsoup.nodes.Document

class ChapterDirActivity : BaseActivity() {

    private var adapter: ChapterAdapter? = null

    private var customDialog: CustomDialog? = null

    var hyperspaceJumpAnimation: Animation? = null
    var mData: BookBean? = null
    /**
     * Last visible row position measured after the first layout; the seek bar range is the chapter
     * count minus this value.
     */
    private var mItemNum = 0
    /**
     * True while the user drags the list, so the seek bar listener does not scroll the list back
     * while onScrolled is updating its progress.
     */
    private var mListSlide = false
    var update_index = 0

    /**
     * Compared only against "book" and "comic"; it picks both the scraping rule type and which
     * reader is opened.
     */
    private var mType = ""
    var mChapterList: MutableList<Chapter> = ArrayList()


    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }

            R.id.chapter_layout_sort -> {
                // The label text is the sort state itself; itemClick reads the same label again to
                // decide whether the tapped index must be reversed.
                if (findViewById<TextView>(R.id.chapter_tv_sort).text.toString() == "顺序") {
                    findViewById<TextView>(R.id.chapter_tv_sort).text = "倒序"
                    adapter!!.setSort(false)
                } else {
                    findViewById<TextView>(R.id.chapter_tv_sort).text = "顺序"
                    adapter!!.setSort(true)
                }
            }
        }
    }

    private val itemClick: OnRecyclerViewIndexClick
        get() = object : OnRecyclerViewIndexClick {
            override fun click(index: Int, position: Int) {

                Logger.i("chapter_dir", mChapterList[index].toString())

                var i = index
                // Example: with 100 chapters shown in reverse, tapping index 0 gives i = 100 - 0 -
                // 1 = 99, the last chapter in list order.
                if (findViewById<TextView>(R.id.chapter_tv_sort).text != "顺序") {
                    i = mChapterList.size - index - 1
                }

                if (mType == "book") {
                    // intent here is the activity's own intent property, so this assignment also
                    // replaces what getIntent returns afterwards.
                    intent = Intent(mActivity, BookReadActivity::class.java)
                    mData!!.chapter_index = i
                    // Chapter URLs are stored as scraped hrefs and joined to the site's web_url
                    // here.
                    mData!!.chapter_url = mData!!.web_url + mChapterList[i].chapter_url
                    intent.putExtra("book", mData)

                } else if (mType == "comic") {
                    intent = Intent(mActivity, ComicReadActivity::class.java)
                    mData!!.chapter_index = i
                    intent.putExtra("comic", mData)
                }

                startActivity(intent)
            }
        }


    override fun getStateView(): View {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chapter_dir)

        // The !! throws if "type" is absent, and the cast on the next line fails if "data" is not
        // a BookBean.
        mType = intent.getStringExtra("type")!!
        mData = intent.getSerializableExtra("data") as BookBean

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = mData!!.name
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<LinearLayout>(R.id.chapter_layout_sort).setOnClickListener(MyClick())
        // The adapter starts with no list; setChapterData fills it once chapters are available.
        adapter = ChapterAdapter(this, null, itemClick)

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.chapter_rv).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(mActivity, 10f), true
            )
        )
        findViewById<RecyclerView>(R.id.chapter_rv).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.chapter_rv).adapter = adapter
        findViewById<RecyclerView>(R.id.chapter_rv).addOnScrollListener(recyclerScroll)

        //加载动画
        hyperspaceJumpAnimation =
            AnimationUtils.loadAnimation(mActivity, R.anim.loading_animation)
        // The spinner keeps running until the network load finishes without an exception.
        findViewById<ImageView>(R.id.iv_load).startAnimation(hyperspaceJumpAnimation)

        getChapterData()

        findViewById<VerticalSeekBar>(R.id.verSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is inverted against list position. Example: with 200 chapters and
                // mItemNum 10, max is 190, progress 190 scrolls to row 0 and progress 0 scrolls to
                // row 190.
                val scrollPosition = mChapterList.size - progress - mItemNum
                Logger.i("chapterDir", "当前滑动位置$scrollPosition")
                // Skipped during a finger drag, because onScrolled sets the progress, which calls
                // back into this method.
                if (!mListSlide) {
                    (findViewById<RecyclerView>(R.id.chapter_rv).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        scrollPosition, 0
                    )
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    var recyclerScroll: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rView, dx, dy)
                val mLayoutManager = rView.layoutManager as LinearLayoutManager
                // The first attached child is the top visible row; it is null when the list has no
                // rows, so the progress is left unchanged.
                val mTopView = rView.getChildAt(0)
                if (mTopView != null) {
                    val position = mLayoutManager.getPosition(mTopView)
                    findViewById<VerticalSeekBar>(R.id.verSeek).progress =
                        mChapterList.size - position - mItemNum
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        //停止滚动
                        Logger.i("recyclerScroll", "滑动结束.........")
                        mListSlide = false
                    }

                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        //正在被外部拖拽,一般为用户正在用手指滚动
                        Logger.i("recyclerScroll", "滑动开始.........")
                        mListSlide = true
                    }

                    RecyclerView.SCROLL_STATE_SETTLING -> {}
                    else -> {}
                }
            }
        }

    /**
     * 获取章节数据
     * */
    fun getChapterData() {

        // For any other type, rule stays null, and rule!! in the thread throws; the catch turns
        // that into a toast.
        var rule: WebsiteRuleBean? = null

        if (mType == "book") {
            rule = CatchUtils.getOneRule(mData!!.web_id, "book")
        } else if (mType == "comic") {
            rule = CatchUtils.getOneRule(mData!!.web_id, "comic")
        }

        //优先加载缓存中的章节列表
        val book = SqlDataUtils.selectCacheByName(mData!!.name)
        mData!!.id = book.id
        if (book.id.toInt() != 0) {
            mChapterList = SqlDataUtils.selectChapterCacheList(book.id.toInt())
        }

        // Cached chapters are shown at once, before the network request returns.
        if (mChapterList.size > 0) {
            setChapterData()
        }

        // Network and database work run off the main thread; views are touched only through
        // runOnUiThread or the posts in setChapterData.
        object : Thread() {
            override fun run() {
                try {
                    Logger.i("chapter_list_url", mData!!.chapter_list_url.toString())
                    val doc: Document = WebDataUtils.setHttpHeader(
                        mData!!.chapter_list_url, rule!!.header!!,
                        rule.chapter_list_rule
                    )

                    val els = doc.select(rule.chapter_list_rule)

                    // Example: with chapter_list_xid 2 and 30 cached chapters, elements 2 to 31
                    // fail the check below, and element 32 becomes chapter place 30 and is
                    // appended.
                    for (i in rule.chapter_list_xid until els.size) {
                        val item = els[i]

                        Logger.i("chapter_list", item.toString())
                        val mChapter = Chapter()
                        mChapter.name = item.select(rule.chapter_url_rule).text()
                        mChapter.chapter_url = item.select(rule.chapter_url_rule).attr("href")

                        Logger.i(
                            "chapterDirActivity",
                            "当前章节下标$i   缓存章节数量${mChapterList.size}"
                        )

                        // The cached list already holds the first chapters. Only elements whose
                        // chapter place (the element index less the skipped chapter_list_xid rows)
                        // is past its size are new and get appended.
                        if (i - rule.chapter_list_xid >= mChapterList.size) {
                            //开启状态添加缓存
                            if (mData!!.id.toInt() != 0) {

                                val cacheBean = ChapterCacheBean()
                                cacheBean.b_id = mData!!.id.toInt()
                                cacheBean.url = mChapter.chapter_url
                                cacheBean.c_name = mChapter.name
                                cacheBean.c_index = i - rule.chapter_list_xid
                                // The chapter is appended only when the insert reports a positive
                                // result, so the in-memory list stays in step with the cached rows
                                // and their c_index.
                                if (SqlDataUtils.addCacheList(cacheBean) > 0) {
                                    mChapterList.add(mChapter)
                                }
                            } else {
                                // With no cache entry, new chapters are kept in memory only.
                                mChapterList.add(mChapter)
                            }
                        }
                    }
                    // The spinner is hidden only on success; on failure it keeps running and a
                    // toast is shown instead.
                    runOnUiThread {
                        findViewById<ImageView>(R.id.iv_load).clearAnimation()
                        findViewById<ImageView>(R.id.iv_load).visibility = View.GONE
                    }

                    // Calling this from the worker thread works because setChapterData only posts
                    // work to the RecyclerView.
                    setChapterData()
                } catch (e: Exception) {
                    runOnUiThread {
                        ToastUtils.showMessage(mActivity, "获取阅读章节列表异常...")
                    }
                }
            }
        }.start()
    }

    fun setChapterData() {
        // The post runs on the UI thread; an empty list leaves the adapter, the count text and the
        // dialog untouched.
        findViewById<RecyclerView>(R.id.chapter_rv).post {
            if (mChapterList.size > 0) {
                adapter!!.setList(mChapterList)
                findViewById<TextView>(R.id.chapter_tv_sum).text =
                    getString(R.string.chapter_dir, mChapterList.size)
                hideDialog()
            }
        }

        // The 500 ms delay gives the list time to lay out its rows, so the last visible position
        // can be read for the seek bar range.
        findViewById<RecyclerView>(R.id.chapter_rv).postDelayed({
            val layoutManager =
                (findViewById<RecyclerView>(R.id.chapter_rv).layoutManager as LinearLayoutManager)
            Logger.i(
                "chapter_rv.post",
                layoutManager.findFirstVisibleItemPosition().toString() + "最后一个显示数量： " + layoutManager.findLastVisibleItemPosition()
            )

            mItemNum = layoutManager.findLastVisibleItemPosition()
            findViewById<VerticalSeekBar>(R.id.verSeek).max = mChapterList.size - mItemNum
            // Setting progress to max matches row 0 under the inverted formula, so the seek bar
            // starts at the top.
            findViewById<VerticalSeekBar>(R.id.verSeek).progress = mChapterList.size - mItemNum
            findViewById<VerticalSeekBar>(R.id.verSeek).visibility = View.VISIBLE
        }, 500)
    }

    /**
     * 显示加载提示框
     */
    fun showDialog(text: String = "") {
        // Any dialog already showing is dismissed first, so only one dialog is held in
        // customDialog at a time; empty text uses the constructor without a message.
        if (customDialog != null) {
            customDialog!!.dismiss()
        }
        if (text == "") {
            customDialog = CustomDialog(mActivity)
        } else {
            customDialog = CustomDialog(mActivity, text)
        }
        customDialog!!.show()
    }


    /**
     * 隐藏加载提示框
     */
    fun hideDialog() {
        // The dialog is dismissed, but the reference is kept until showDialog replaces it.
        if (customDialog != null) {
            customDialog!!.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // If the book has a cache entry, this replaces the list from the database; otherwise,
            // only network entries beyond the current list size are appended.
            getChapterData()
        }
    }
}
