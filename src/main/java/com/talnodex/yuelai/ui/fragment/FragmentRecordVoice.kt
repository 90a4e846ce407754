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
import com.talnodex.yuelai.ui.adapter.ReadRecordAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * 阅读历史中的听书页：与听书书架一样读取类型 3 的记录，点击与听书书架一样只记日志（尚无播放页）；
 * 收到 "com.mine.history" 且 type 为本页下标 3 时清空所列的类型 3 记录。
 */
class FragmentRecordVoice : BaseFragment() {
    private var mDataList: MutableList<BookBean> = mutableListOf()
    private lateinit var mAdapter: ReadRecordAdapter

    private val historyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra("type", -1) == 3) {
                SqlDataUtils.delReadHistory(3)
                initData()
            }
        }
    }

    override fun getLayout(): Int = R.layout.fragment_record_list

    override fun initView(rootView: View) {
        mAdapter = ReadRecordAdapter(mActivity!!, mDataList, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                if (QUtils.isFastClick()) {
                    Logger.i("recordVoice", "记录ID: ${mDataList[position].id}")
                }
            }
        })
        mAdapter.setType(3)
        val rv = rootView.findViewById<RecyclerView>(R.id.record_rv)
        rv.layoutManager = LinearLayoutManager(mActivity)
        rv.adapter = mAdapter
        val filter = IntentFilter("com.mine.history")
        if (Build.VERSION.SDK_INT >= 33) {
            mActivity!!.registerReceiver(historyReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mActivity!!.registerReceiver(historyReceiver, filter)
        }
    }

    override fun initData() {
        mDataList = SqlDataUtils.selectReadHistory("3").toMutableList()
        mAdapter.list = mDataList
        mAdapter.notifyDataSetChanged()
        rootView!!.findViewById<TextView>(R.id.record_tv_empty).visibility =
            if (mDataList.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun click(v: View?, arg: Int) {}

    override fun onDestroy() {
        // 接收器在 initView 中与适配器一同注册
        if (::mAdapter.isInitialized) mActivity?.unregisterReceiver(historyReceiver)
        super.onDestroy()
    }
}
