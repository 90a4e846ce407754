/*
 * Shows a book's chapter list in a RecyclerView with a vertical seek bar for fast scrolling, and
 * returns the picked chapter index to the host activity as its result. initData loads the list
 * from the local cache on a worker thread and falls back to getNetData, which scrapes the chapter
 * page using the site's rules. Both post the list to the adapter on the UI thread after a delay
 * and then call setVerSeek. setVerSeek, the scroll listener and the seek bar listener share
 * mItemNum and mListSlide to keep the bar and the list in step. The sort buttons flip showState,
 * which the row click uses to turn a reversed row index back into a chapter index.
 */
package com.talnodex.yuelai.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.read.adapter.ReadChapterAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.DrawableCenterTextView
import com.talnodex.yuelai.ui.view.VerticalSeekBar
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils

class FragmentChapterCatalog() : BaseFragment(){

    /** The book and type travel in the arguments, so a fragment the system recreates has them too. */
    constructor(book: BookBean, type: String) : this() {
        arguments = Bundle().apply { putSerializable("book", book); putString("type", type) }
    }

    /**
     * Read from the arguments on every access; requireArguments throws if the fragment has no
     * arguments.
     */
    val book: BookBean get() = requireArguments().getSerializable("book") as BookBean
    val type: String get() = requireArguments().getString("type")!!

    /**
     * Replaced whole by the cache query and appended to by the scraper, both on worker threads;
     * read on the UI thread by the adapter, the seek bar mapping and the click mapping.
     */
    var mChapterList = mutableListOf<Chapter>()

    private lateinit var mChapterAdapter: ReadChapterAdapter

    /**
     * True from the start of a list drag until the list goes idle, so progress changes made by
     * onScrolled don't scroll the list back.
     */
    private var mListSlide = false
    /**
     * Last visible position when setVerSeek ran; subtracting it makes the seek bar's range end
     * where the last screen of rows begins.
     */
    private var mItemNum = 0

    //默认正序 false倒序
    private var showState = true

    override fun getLayout(): Int {
        return R.layout.chapter_book_catalog_fragment
    }

    override fun initView(rootView: View) {
        rootView.findViewById<DrawableCenterTextView>(R.id.tv_refresh).setOnClickListener(MyClick())
        rootView.findViewById<DrawableCenterTextView>(R.id.tv_rank).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.tv_chapter_location).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_chapter_top).setOnClickListener(MyClick(1))
        rootView.findViewById<TextView>(R.id.tv_chapter_bottom).setOnClickListener(MyClick(2))

        val lm = LinearLayoutManager(mActivity)
        lm.orientation = LinearLayoutManager.VERTICAL
        mChapterAdapter = ReadChapterAdapter(mActivity, null,
            recycleViewClickListener,0)
        rootView.findViewById<RecyclerView>(R.id.rv_chapter).layoutManager = lm
        rootView.findViewById<RecyclerView>(R.id.rv_chapter).adapter = mChapterAdapter
        rootView.findViewById<RecyclerView>(R.id.rv_chapter).addOnScrollListener(recyclerScroll)

        rootView.findViewById<VerticalSeekBar>(R.id.verSeek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                //拖动seekbar 显示对应位置的数据
                val currentIndex = mChapterList.size - progress - mItemNum
                Logger.i("chapterDir", "当前滑动位置" + currentIndex)
                // Skipped while the user drags or flings the list, since onScrolled is then the
                // one moving the bar.
                if (!mListSlide) {
                    (rootView.findViewById<RecyclerView>(R.id.rv_chapter).layoutManager as LinearLayoutManager)
                        .scrollToPositionWithOffset(currentIndex, 0)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

    }

    override fun initData() {
        try {
            // book maps to 1, comic to 2 and any other type to 0; the number picks which cache row
            // selectCacheByName looks up.
            var intType = 0
            if (type == "book") {
                intType = 1
            } else if (type == "comic") {
                intType = 2
            }
            Logger.i("fragmentChapterCatalog", "开始获取规则")
            Thread {
                val cache = SqlDataUtils.selectCacheByName(book.name, intType)
                // The list reaches the adapter only through the setData call posted below, not
                // through this assignment.
                mChapterList = SqlDataUtils.selectChapterCacheCatalog(cache.id.toInt())

                if (mChapterList.size > 0) {
                    // Views are touched only on the UI thread, so the work is posted to the
                    // RecyclerView, and the list size is checked again when the post runs.
                    rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).postDelayed({
                        if (mChapterList.size > 0) {
                            mChapterAdapter.setShowIndex(book.chapter_index)
                            mChapterAdapter.setData(mChapterList,( QUtils.user.vip != 1))
                            rootView!!.findViewById<TextView>(R.id.tv_chapter_num).text=(
                                    "共${mChapterList.size}章"
                                    )
                        }
                        setVerSeek()
                    }, 500)
                } else {
                    // An empty cache falls through to scraping the chapter page on another thread.
                    getNetData()
                }

            }.start()
        } catch (e: Exception) {
            Logger.i("章节列表", "获取本地缓存异常")

        }

    }

    fun getNetData() {
        Thread {
            try {
                val rule = CatchUtils.getOneRule(book.web_id, "book")
                val headers: MutableMap<String, String> = ArrayMap()
                // The page is fetched with an empty header map.
                var doc = WebDataUtils.setHttpHeader(book.chapter_list_url, headers)
                var elements = doc.select(rule.chapter_list_rule)

                // Runs only when the page has more entries than the list holds; existing rows are
                // kept and the new ones appended.
                if (mChapterList.size < elements.size) {
                    // chapter_list_xid skips leading entries of the page. Example: an empty list,
                    // xid 2 and 50 entries give chapters from entries 2 to 49, 48 in all, with ids
                    // 2 to 49.
                    for (i in mChapterList.size + rule.chapter_list_xid until elements.size) {
                        val mChapter = Chapter()
                        mChapter.name = elements[i].select(rule.chapter_url_rule).text()
                        mChapter.chapter_url = elements[i].select(rule.chapter_url_rule).attr("href")
                        // The id is the entry's index on the page, not the chapter's place in
                        // mChapterList.
                        mChapter.id = i.toLong()
                        mChapterList.add(mChapter)
                    }

                    Logger.i("bookRead", mChapterList.toString())
                    rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).postDelayed({
                        if (mChapterList.size > 0) {
                            mChapterAdapter.setShowIndex(book.chapter_index)
                            mChapterAdapter.setData(mChapterList,( QUtils.user.vip != 1))
                            rootView!!.findViewById<TextView>(R.id.tv_chapter_num).text=(
                                    "共${mChapterList.size}章"
                                    )
                        }
                        setVerSeek()
                    }, 500)

                }

            } catch (e: Exception) {
                // Any failure while fetching or parsing ends in a toast, which is shown on the UI
                // thread.
                mActivity!!.runOnUiThread {
                    ToastUtils.showMessage(mActivity!!, "获取列表异常")
                }
            }
        }.start()

    }

    //列表点击回调
    var recycleViewClickListener = object : ReadChapterAdapter.RecycleViewClickListener {
        override fun click(i: Int) {
            var realVal = i
            //倒序显示时换算成正序下标
            if (showState) {// 正序
                realVal = i
            } else {
                realVal = mChapterList.size - i - 1
            }
            Logger.i("chapter_book", "当前点击：" + realVal)

            val intent = Intent().apply {
                putExtra("chapter_index", realVal)
            }
            // The chosen index goes back to the calling activity as chapter_index with RESULT_OK,
            // and the activity closes.
            mActivity!!.setResult(Activity.RESULT_OK, intent)
            mActivity!!.finish()
        }
    }


    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.tv_chapter_bottom, R.id.tv_chapter_top -> {
                //1-top 2-bottom
                if (arg == 1) {
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_bottom).setTextColor(mActivity!!.getColor(R.color.color_33))
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_top).setTextColor(mActivity!!.getColor(R.color.color_f03))
                    showState = true
                } else if (arg == 2) {
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_top).setTextColor(mActivity!!.getColor(R.color.color_33))
                    rootView!!.findViewById<TextView>(R.id.tv_chapter_bottom).setTextColor(mActivity!!.getColor(R.color.color_f03))
                    showState = false
                }
                mChapterAdapter.setSort(showState)
            }

            // Scrolls so that the row at the book's chapter_index sits at the top.
            R.id.tv_chapter_location -> {
                (rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(book.chapter_index, 0)
            }

            // Refresh reruns the cache lookup, which scrapes the page again only when the cache is
            // empty.
            R.id.tv_refresh -> initData()

            else -> {

            }
        }
    }


    var recyclerScroll = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rView, dx, dy)
            val layoutManager = rView.layoutManager as LinearLayoutManager
            //获取第一个显示的Item的position
            rView.getChildAt(0)?.let {
                val firstPosition = layoutManager.getPosition(it)

                Logger.i("recycler_TrackingTouch", firstPosition.toString())
                // Example: 100 chapters, mItemNum 9 and first row 50 give progress 41; the seek
                // bar listener maps 41 back to 50.
                rootView!!.findViewById<VerticalSeekBar>(R.id.verSeek).progress = mChapterList.size - firstPosition - mItemNum
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                // 不滑动
                RecyclerView.SCROLL_STATE_IDLE -> {
                    Logger.i("recyclerScroll", "滑动结束.........")
                    // The flag is cleared only at idle, so a fling that follows a drag still
                    // counts as list movement.
                    mListSlide = false
                }
                // 拖动
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    Logger.i("recyclerScroll", "滑动开始.........")
                    mListSlide = true
                }
            }
        }

    }

    fun setVerSeek() {
        //延迟按可见条目数设置seekbar的范围和进度
        rootView!!.findViewById<RecyclerView>(R.id.rv_chapter).postDelayed({
            val chapter_rv = rootView!!.findViewById<RecyclerView>(R.id.rv_chapter)
            val layoutManager = chapter_rv.layoutManager as LinearLayoutManager
            Logger.i("chapter_rv.post", "${layoutManager.findFirstVisibleItemPosition()}" + "最后一个显示数量： " + layoutManager.findLastVisibleItemPosition())
            mItemNum = layoutManager.findLastVisibleItemPosition()
            rootView!!.findViewById<VerticalSeekBar>(R.id.verSeek).max = mChapterList.size - mItemNum
            // Starting at max puts the thumb on the first chapter, matching a list scrolled to the
            // top.
            rootView!!.findViewById<VerticalSeekBar>(R.id.verSeek).progress = mChapterList.size - mItemNum
        }, 500)
    }


}
