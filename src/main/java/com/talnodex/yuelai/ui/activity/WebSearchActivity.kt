/*
 * Runs a title search for books, comics or videos across the stored website rules and shows the
 * hits in one list, or shows the search history as tags when no title was passed in. A search
 * first shows cached rows for each enabled site, then starts a worker thread that calls
 * WebDataUtils for each rule. Results arrive as messages with code 3001 and are merged into mData
 * and the adapter on the UI thread. The shared flag QUtils.searchBool stops the worker when it is
 * false. It is set true on create and on return from a detail screen, and false on opening a
 * detail screen or finishing.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.FlowTag
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.ui.adapter.WebSearchAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.FlowTagLiveList
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenSizeUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity

import kotlinx.android.synthetic.main.web_search_activity.*

import java.util.Date

class WebSearchActivity : BaseActivity() {
    private var mAdapter: WebSearchAdapter? = null
    private lateinit var mSearchData: MutableList<FlowTag>
    internal var book_type: Int = 0                     // 1 - 小说   2 - 漫画  3 - 影视
    private lateinit var mList: MutableList<String>
    /**
     * Written on the UI thread and read by the worker, so volatile makes a replacement thread
     * visible to the old loop, which then exits.
     */
    @Volatile var mThread: Thread? = null
    /**
     * Index of the last rule, set by a posted task. For 5 rules it becomes 4, and setNoDataState
     * treats index 4 as the end of the search.
     */
    internal var select_num = 0
    /**
     * Becomes the string "null" when the intent has no "name" extra, because a null String? plus
     * "" gives "null"; onCreate checks for that text.
     */
    internal var mBookName = ""
    private var mType = ""
    /**
     * Indexed by adapter position in onClick, so it is cleared every time a new adapter replaces
     * the old one.
     */
    private var mData: MutableList<BookBean> = ArrayList()
    private var TAG = "WebSearchActivity"

    /**
     * Opens the detail screen for the tapped hit; for any type other than book, comic or video the
     * intent stays null and nothing happens. Setting searchBool false makes a running worker stop
     * at its next site.
     */
    var onClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            var intent: Intent? = null
            Logger.i("onClick", "当前点击的：$position")
            when {
                mType == "book" || mType == "comic" -> {
                    intent = Intent(mActivity, BookDetailsActivity::class.java)
                    intent.putExtra("type", mType)
                }
                mType == "video" -> intent = Intent(mActivity, VideoDetailsActivity::class.java)
            }
            if (intent != null) {
                intent.putExtra("name", mData[position].name)
                intent.putExtra("web_id", mData[position].web_id)
                startActivityForResult(intent, 101)
                QUtils.searchBool = false
            }

        }
    }


    /**
     * initView must run first because it reads the name and type extras that decide between
     * searching at once and showing history.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_search_activity)
        initView()
        QUtils.searchBool = true
        if (mBookName != "" && mBookName != "null") {
            search_et.setText(mBookName)
            search_layout.visibility = View.GONE
            initData()
        } else {
            search_layout.visibility = View.VISIBLE
            mList = SqlDataUtils.selectRecordByType(mType)
            updateSearchData()
        }


    }

    override fun getStateView(): View {
        return top_view_state
    }

    override fun addHandler(): String {
        return "http_search"
    }

    /**
     * The payload under "data" is cast to BookBean, so any other value there throws.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        if (msg.what == 3001) {      //更新搜索数据
            updateSearchData(msg.data.get("data") as BookBean)
        }
    }

    private fun initView() {
        mBookName = intent.getStringExtra("name") + ""
        mType = intent.getStringExtra("type") + ""
        search_et.background = QUtils.getGradientDrawable(mActivity, 30, R.color.color_f9)
        iv_back.setOnClickListener(MyClick())
        tv_search.setOnClickListener(MyClick())
        website_manage.setOnClickListener(MyClick())
        search_tv_clear.setOnClickListener(MyClick())

        tv_being_search.alpha = 0.5f



        StatusBarUtil.StatusBarLightMode(mActivity)

        val manager = LinearLayoutManager(mActivity)
        manager.orientation = LinearLayoutManager.VERTICAL
        rv_layout.setLoadingListener(loadingListener)
        rv_layout.setPullRefreshEnabled(false)
        rv_layout.setLoadingMoreEnabled(false)
        rv_layout.setItemViewCacheSize(200)
        rv_layout.setHasFixedSize(true)
        rv_layout.setNestedScrollingEnabled(false)
        rv_layout.layoutManager = manager
        // Starts empty; cached and fetched rows are added later through addAllList, addList and
        // updateList.
        mAdapter = WebSearchAdapter(mActivity, mType, null, onClick)
        rv_layout.adapter = mAdapter
        mSearchData = ArrayList()

        // An unknown type leaves the label blank.
        search_type.text = when {
            mType == "book" -> "小说"
            mType == "comic" -> "漫画"
            mType == "video" -> "动漫"
            else -> ""
        }

        //点击搜索历史标签
        tv_flow.setOnItemClickListener(object : FlowTagLiveList.onItemClickListener {
            override fun onClick(v: View?, t: FlowTag?) {
                // A null tag throws here; a tapped tag becomes the search title and runs the
                // search directly.
                mBookName = t!!.title
                search_et.setText(t.title)
                search_layout.visibility = View.GONE
                initData()
            }
        })

        //监听输入法的搜索事件
        search_et.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The search action triggers a search, as does the enter key (IME_NULL with a key
                // event).
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == EditorInfo.IME_NULL && event != null)) {
                    tv_being_search.visibility = View.GONE
                    seekData()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Appends without clearing, using the history index as tag id: ["a","b"] gives FlowTag(0,"a")
     * and FlowTag(1,"b"). It is called once, from onCreate.
     */
    fun updateSearchData() {
        for (i in 0 until mList.size) {                 //格式化为可以进行传输的数据
            var mTagBean = FlowTag(i, mList[i])
            mSearchData.add(mTagBean)
        }
        if (mSearchData.size > 0) {
            no_message.visibility = View.GONE
            tv_flow.visibility = View.VISIBLE
        } else {
            no_message.visibility = View.VISIBLE
            tv_flow.visibility = View.GONE
        }
        tv_flow.setData(mSearchData)
    }

    //列表刷新监听
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {
        // Pull refresh is enabled only in initData, so this runs after a search; it discards
        // current hits and repeats the same search with a fresh adapter.
        override fun onRefresh() {
            if (mBookName != "") {
                mData.clear()
                mAdapter = WebSearchAdapter(mActivity, mType, null, onClick)
                rv_layout.adapter = mAdapter
                initData()
            } else {
                rv_layout.loadMoreComplete()
                rv_layout.refreshComplete()
            }


        }

        override fun onLoadMore() {

        }
    }

//初始化网络信息
    private fun initData() {           //第一次进入页面或是进行了搜索操作
        // Mapping leaves book_type unchanged for any other type.
        rv_layout.setPullRefreshEnabled(true)
        search_layout.visibility = View.GONE
        search_et.clearFocus()
        tv_being_search.visibility = View.VISIBLE

        when {
            mType == "book" -> book_type = 1
            mType == "comic" -> book_type = 2
            mType == "video" -> book_type = 3
            mType == "voice" -> book_type = 4
        }
        getCacheDataByType(mType)
        // Every search, including a refresh, saves the title to history for this type.
        SqlDataUtils.addSeekRecord(mBookName,mType)       //将搜索纪录进行保存
        ScreenSizeUtils.hideInput(mActivity)                       //搜索的时候就收起虚拟键盘
    }

    //获取本地数据
    fun getCacheDataByType(type: String) {
        // Cached rows are shown before the worker starts, so local hits appear while sites are
        // queried. With no rules select_num becomes -1 and the worker loop runs no iterations.
        var beanlist = CatchUtils.getAllRule(type)              //获取规则数据
        getCacheData(beanlist)
        rv_layout.post({ select_num = beanlist.size - 1 })
        getWebData(beanlist)
    }

    fun getCacheData(beanlist: MutableList<WebsiteRuleBean>) {
        for (value in beanlist) {     //本地数据的获取
            // Cached rows count only when the site's state is exactly 1, while getWebData queries
            // any nonzero state.
            var reslist = SqlDataUtils.selectSearchByName(mBookName, value.id, book_type)
            var isOpen = SqlDataUtils.selectWebsite(value.url)
            if (reslist.size > 0&&isOpen==1) {
                mData.addAll(reslist)
                mAdapter!!.addAllList(reslist)
            }
        }
    }

    //是否清除加载动画
    internal fun hintLayout(complete: Boolean = false) {
        // Called with false it only logs; true stops both list indicators and hides the progress
        // and empty views.
        Logger.i("hintLayout", "当前位置  ---   状态" + complete)
        if (complete) {
            rv_layout.loadMoreComplete()
            rv_layout.refreshComplete()
            no_message.visibility = View.GONE
            tv_being_search.visibility = View.GONE
            search_layout.visibility = View.GONE
        }
    }

    //空数据处理
    internal fun setNoDataState(index: Int, end_num: Int) {
        // For 5 rules and no hits, indexes 0 to 3 keep the empty view hidden and only index 4
        // shows it.
        if (mData.size == 0 && index == end_num) {       //全都执行请求 才显示暂无数据
            no_message.visibility = View.VISIBLE
        } else {
            no_message.visibility = View.GONE
        }

    }


    private fun getWebData(beanlist: MutableList<WebsiteRuleBean>) {          //子线程进行网络操作后在通过Handler 切换消息
        Logger.i(TAG, "第一条开始获取时间：${Date().time}")
        // Each search or refresh starts a new thread and stores it in mThread; the identity check
        // below lets the newest thread run while older ones stop.
        mThread = Thread(Runnable {
            for (i in 0 until beanlist.size) {
                // A newer search or refresh has replaced this thread, so it stops before its next
                // site and schedules no more checks.
                if (mThread !== Thread.currentThread()) break
                // Scheduled for every index, fetched or not, 3000 ms after the loop reaches it;
                // the one for the last index ends the loading state.
                rv_layout.postDelayed({
                    Logger.i("hintLayout", "当前位置：${i}  --- ${beanlist.size}")
                    hintLayout(i == beanlist.size - 1)         //查询加载完成后结束进度
                    setNoDataState(i, select_num)//查询完成后判断是否显示暂无数据
                }, 3000)

                // Set false by opening a detail screen or finishing; remaining sites are then
                // skipped and the indicators are closed.
                if (!QUtils.searchBool) {   //结束循环
                    rv_layout.post {
                        hintLayout(true)
                    }
                    break
                }
                var item = beanlist[i]

                // Rules with init 0, or sites whose state is 0, are skipped, but their delayed
                // check above still runs.
                if (item.init != 0) {   //开启网站请求
                    if (SqlDataUtils.selectWebsite(item.url) != 0) {      //当前网站开启状态
                        Logger.i("WebSearchActivity", item.toString())
                        // The last argument is true for every type except video.
                        WebDataUtils.getManyWebDataByRule(item, mBookName, book_type != 3)
                        // Posted to the UI thread after the rule call returns.
                        runOnUiThread { setNoDataState(i, select_num) }         //搜索请求调用完成
                    }

                }
            }


        })


        // mThread is assigned before start, so the first identity check in the loop matches this
        // thread.
        mThread!!.start()
    }

    /**
     * Runs on the UI thread via post. A hit with an empty name is ignored. A hit matching an
     * existing entry by web_id and name updates that row; otherwise it is appended. Either way it
     * is saved under the searched title.
     */
    private fun updateSearchData(book: BookBean) {       //防止传进的数据异常


        rv_layout.post {         //更新UI及数据
            if (book.name != "") {
                var isNew = true
                book.book_read_type = book_type
                Logger.i("webSearchActivity", "查询数据：${book.toString()}")
                for (i in 0 until mData.size) {
                    if (book.web_id == mData[i].web_id && book.name == mData[i].name) {

                        mAdapter!!.updateList(book)      //刷新新的数据
                        isNew = false
                        SqlDataUtils.addSearchRecord(book, mBookName)
                    }
                }
                if (isNew) {
                    mData.add(book)
                    mAdapter!!.addList(book)
                    SqlDataUtils.addSearchRecord(book, mBookName)
                }
                // With 3 hits the label reads "(3)正在全网搜索中...".
                var mMessage = "(" + mData.size + ")正在全网搜索中..."
                tv_being_search.text = mMessage
            }
        }
    }

    /**
     * Clearing the flag here stops a worker that is still looping after the screen closes.
     */
    override fun finish() {
        super.finish()
        QUtils.searchBool = false
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.iv_back -> {      //返回操作
                finish()
            }
            R.id.website_manage -> {
                // isFastClick gates the tap so quick repeats don't open the screen more than once.
                if (QUtils.isFastClick()) {
                    val intent = Intent(mActivity, WebsiteManageActivity::class.java)
                    intent.putExtra("type", mType)
                    startActivity(intent)
                }


            }
            R.id.tv_search -> {      //搜索元素
                seekData()
            }
            R.id.search_tv_clear -> {
                clearSearch()      //清除搜索历史
            }
        }
    }

    /**
     * The database rows, the history list, the tag view's own data and the FlowTag copies are all
     * cleared so none of them keeps old entries.
     */
    fun clearSearch() {
        if (mList.size == 0) {
            ToastUtils.showMessage(mActivity, "无内容!")
        } else {
            GetDialog.commonConfirmPop(mActivity, "清理搜索历史", "确认清空搜索数据？",
                object : GetDialog.OnClick {
                    override fun click(position: Int) {
                        // Only the confirm button, position 1, deletes anything.
                        if (position == 1) {           // 1 - 确认
                            SqlDataUtils.deleteRecordByType(mType)
                            mList.clear()
                            tv_flow.visibility = View.GONE
                            no_message.visibility = View.VISIBLE
                            tv_flow.mDataList.clear()
                            tv_flow.removeAllViews()
                            mSearchData.clear()
                            ToastUtils.showMessage(mActivity, "清空历史记录！")
                        }
                    }
                })
        }
    }

    /**
     * The label is reset before the empty check, so an empty query still changes it but runs no
     * search.
     */
    fun seekData() {
        mBookName = search_et.text.toString()
        tv_being_search.text = "全网正在搜索中..."
        if (mBookName == "") return
        mData.clear()
        // Replacing the adapter drops earlier hits; initData then starts a thread that replaces
        // mThread, ending the previous loop.
        mAdapter = WebSearchAdapter(mActivity, mType, null, onClick)
        rv_layout.adapter = mAdapter
        initData()                   //加载列表数据
    }


    /**
     * Re-enables the flag only; a worker that already stopped is not restarted, so a refresh or
     * new search is needed to query the remaining sites.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i(TAG, "onActivityResult : 返回")
        QUtils.searchBool = true
    }

}
