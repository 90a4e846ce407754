/*
 * Shows one kind of local reading history and opens an entry on tap. initView creates the adapter
 * over mDataList and registers the clear receiver. initData reloads rows from SqlDataUtils, hands
 * them to the adapter and toggles the empty hint. Entries open through startActivityForResult with
 * request code 2003, and any return with that code reloads the list whatever the result code.
 * Subclasses change the behaviour through openRecord and the two constructor values.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.adapter.ReadRecordAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * 阅读历史中的小说页：列出本地阅读记录（类型 1），点击后像书架一样打开阅读页；
 * 收到 "com.mine.history" 且 type 为本页下标 0 时清空小说记录。
 * 漫画、影视、听书页继承本页，只给出各自的记录类型、页下标和点击记录时打开的页面。
 */
open class FragmentRecordBook(
    private val recordType: Int = 1,
    private val tabIndex: Int = 0
) : BaseFragment() {
    /**
     * initData replaces this list rather than clearing it. The click callback reads the field at
     * click time, so positions always index the current list.
     */
    private var mDataList: MutableList<BookBean> = mutableListOf()
    private lateinit var mAdapter: ReadRecordAdapter

    private val historyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing type reads as -1 and matches no tab. The delete removes every record of
            // recordType, so pages built with the same recordType all lose their rows.
            if (intent.getIntExtra("type", -1) == tabIndex) {
                SqlDataUtils.delReadHistory(recordType)
                initData()
            }
        }
    }

    override fun getLayout(): Int = R.layout.fragment_record_list

    override fun initView(rootView: View) {
        mAdapter = ReadRecordAdapter(mActivity!!, mDataList, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                // openRecord runs only when QUtils.isFastClick() returns true; otherwise the tap
                // is dropped.
                if (QUtils.isFastClick()) openRecord(mDataList[position])
            }
        })
        mAdapter.setType(recordType)
        val rv = rootView.findViewById<RecyclerView>(R.id.record_rv)
        rv.layoutManager = LinearLayoutManager(mActivity)
        rv.adapter = mAdapter
        val filter = IntentFilter("com.mine.history")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity!!.registerReceiver(historyReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mActivity!!.registerReceiver(historyReceiver, filter)
        }
    }

    /**
     * 点击记录时打开的页面：与小说书架相同，用当前站源规则刷新网址后进入阅读页
     */
    protected open fun openRecord(book: BookBean) {
        // The stored web_url is overwritten with the url of the current "book" rule for this
        // web_id before the record is passed on.
        book.web_url = CatchUtils.getOneRule(book.web_id, "book").url
        val intent = Intent(mActivity, BookReadActivity::class.java)
        intent.putExtra("book", book)
        // onActivityResult checks for request code 2003 and reloads the list when it comes back.
        startActivityForResult(intent, 2003)
    }

    override fun initData() {
        // selectReadHistory takes the type as a string. toMutableList makes a new list that this
        // fragment owns.
        mDataList = SqlDataUtils.selectReadHistory(recordType.toString()).toMutableList()
        // The adapter is pointed at the new list before notifyDataSetChanged, so the redraw shows
        // the new rows.
        mAdapter.list = mDataList
        mAdapter.notifyDataSetChanged()
        rootView!!.findViewById<TextView>(R.id.record_tv_empty).visibility =
            if (mDataList.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun click(v: View?, arg: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 从打开的页面返回后记录已更新，重新读取
        if (requestCode == 2003) initData()
    }

    override fun onDestroy() {
        // 接收器在 initView 中与适配器一同注册
        if (::mAdapter.isInitialized) mActivity?.unregisterReceiver(historyReceiver)
        super.onDestroy()
    }
}
