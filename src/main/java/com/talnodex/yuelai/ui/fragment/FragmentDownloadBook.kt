/*
 * Builds the download list from the local cache tables, starts or stops a download service from
 * each row's button, and turns row taps into delete prompts while in edit mode. initData needs
 * mAdapter, which only initView creates, so initView must run first. initView also attaches the
 * touch interceptor and registers the edit receiver. mCacheList and the adapter's rows are kept in
 * the same order, so an adapter position indexes straight into mCacheList when starting or
 * deleting.
 */
package com.talnodex.yuelai.ui.fragment

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.Book
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.adapter.CatchAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * 下载管理中的小说页：列出已缓存的小说（cache_book 类型 1）及已缓存/总章节数，开始或暂停 CatchService 下载；
 * 收到 "com.mine.download" 且 type 为本页下标 0 时切换编辑状态，编辑时点击条目确认后删除该书缓存。
 * 漫画页继承本页，只给出自己的缓存类型、页下标、下载服务和开始下载时交给服务的内容。
 */
open class FragmentDownloadBook(
    private val cacheType: Int = 1,
    private val tabIndex: Int = 0,
    private val service: Class<out Service> = CatchService::class.java
) : BaseFragment() {
    /**
     * These are the rows as read from the database, in the same order as the Book list handed to
     * the adapter.
     */
    private var mCacheList: List<BookBean> = listOf()
    private lateinit var mAdapter: CatchAdapter
    /**
     * Only the broadcast changes this flag. While it is true, single taps on the list delete the
     * tapped book instead of reaching the row.
     */
    private var edit_state = false

    private val editReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing type extra reads as -1 and matches no tab. Each matching broadcast flips
            // the state, so two in a row return the page to normal mode.
            if (intent.getIntExtra("type", -1) == tabIndex) {
                edit_state = !edit_state
                rootView!!.findViewById<TextView>(R.id.download_tv_edit_hint).visibility =
                    if (edit_state) View.VISIBLE else View.GONE
            }
        }
    }

    override fun getLayout(): Int = R.layout.fragment_download_list

    override fun initView(rootView: View) {
        mAdapter = CatchAdapter(mActivity!!, listOf(), object : OnRecyclerViewIndexClick {
            override fun click(index: Int, position: Int) {
                // 1 开始缓存，0 暂停
                val intent = Intent(mActivity, service)
                // Any index other than 1 stops the service, not only 0.
                if (index == 1) {
                    putStartExtras(intent, mCacheList[position])
                    // Calling startService on a service class that is already running delivers one
                    // more start to the existing instance rather than creating a second one.
                    mActivity!!.startService(intent)
                } else {
                    // stopService stops the whole service class whichever book the row shows, so
                    // pausing one row stops whatever that service is downloading.
                    mActivity!!.stopService(intent)
                }
            }
        })
        val rv = rootView.findViewById<RecyclerView>(R.id.download_rv)
        rv.layoutManager = LinearLayoutManager(mActivity)
        rv.adapter = mAdapter
        // 编辑状态下拦截单击，改为删除所点条目的缓存
        val detector = GestureDetector(mActivity, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true here makes detector.onTouchEvent report true on the finger-up of a
            // tap, so the interceptor acts once per tap and not on down or scroll events.
            override fun onSingleTapUp(e: MotionEvent): Boolean = true
        })
        rv.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Outside edit mode, events pass to the rows untouched. In edit mode only a
                // completed tap is intercepted.
                if (!edit_state || !detector.onTouchEvent(e)) return false
                // A tap on empty space below the last row finds no child and is let through.
                val child = rv.findChildViewUnder(e.x, e.y) ?: return false
                // getChildAdapterPosition can return NO_POSITION (-1) for a view being removed,
                // and deleteCache range-checks that.
                deleteCache(rv.getChildAdapterPosition(child))
                return true
            }
        })
        val filter = IntentFilter("com.mine.download")
        // The overload that takes flags exists from API 33. NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity!!.registerReceiver(editReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mActivity!!.registerReceiver(editReceiver, filter)
        }
    }

    /**
     * 开始下载时交给服务的内容：小说要书名和站源
     */
    protected open fun putStartExtras(intent: Intent, bean: BookBean) {
        intent.putExtra("name", bean.name)
        intent.putExtra("web_id", bean.web_id)
    }

    override fun initData() {
        // cacheType selects the kind of cached book. For each book, two more queries run: one for
        // the length of its chapter list and one for its cached count.
        mCacheList = SqlDataUtils.selectAllCacheBook(cacheType)
        val list = mutableListOf<Book>()
        for (bean in mCacheList) {
            val book = Book()
            book.name = bean.name
            // Example: a book with 120 listed chapters, 45 of them cached, gives chapterNumber 120
            // and chapterCatchNumber 45.
            book.chapterNumber = SqlDataUtils.selectChapterCacheList(bean.id.toInt()).size
            book.chapterCatchNumber = SqlDataUtils.selectCacheChapterNum(bean.id.toInt())
            list.add(book)
        }
        mAdapter.setList(list)
        rootView!!.findViewById<TextView>(R.id.download_tv_empty).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun deleteCache(position: Int) {
        // This guard rejects NO_POSITION, and positions left over from a list that has since
        // shrunk.
        if (position < 0 || position >= mCacheList.size) return
        // The book is captured before the dialog opens, so the confirmed deletion hits the tapped
        // book even if mCacheList is reloaded in the meantime.
        val bean = mCacheList[position]
        GetDialog.titleMessageWindow(mActivity!!, "删除缓存", "确认删除《${bean.name}》的缓存吗？", null,
            object : GetDialog.OnClick {
                override fun click(pos: Int) {
                    SqlDataUtils.deleteCacheBook(bean.id.toInt())
                    // Reloading rebuilds both mCacheList and the adapter rows, so positions stay
                    // in step after the removal.
                    initData()
                }
            }, false)
    }

    override fun click(v: View?, arg: Int) {}

    override fun onDestroy() {
        // 接收器在 initView 中与适配器一同注册
        if (::mAdapter.isInitialized) mActivity?.unregisterReceiver(editReceiver)
        super.onDestroy()
    }
}
