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
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity

/**
 * 阅读历史中的影视页：列出本地观看记录（类型 3），点击后像影视书架一样打开影视详情页并播放记录的剧集；
 * 收到 "com.mine.history" 且 type 为本页下标 2 时清空影视记录。
 */
class FragmentRecordVideo : BaseFragment() {
    private var mDataList: MutableList<BookBean> = mutableListOf()
    private lateinit var mAdapter: ReadRecordAdapter

    private val historyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra("type", -1) == 2) {
                SqlDataUtils.delReadHistory(3)
                initData()
            }
        }
    }

    override fun getLayout(): Int = R.layout.fragment_record_list

    override fun initView(rootView: View) {
        mAdapter = ReadRecordAdapter(mActivity!!, mDataList, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                if (!QUtils.isFastClick()) return
                // 与影视书架相同：传入名称、站源和记录的剧集下标
                val intent = Intent(mActivity, VideoDetailsActivity::class.java)
                intent.putExtra("name", mDataList[position].name)
                intent.putExtra("web_id", mDataList[position].web_id)
                intent.putExtra("playIndex", mDataList[position].chapter_index)
                startActivityForResult(intent, 2003)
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 从详情页返回后记录已更新，重新读取
        if (requestCode == 2003) initData()
    }

    override fun onDestroy() {
        // 接收器在 initView 中与适配器一同注册
        if (::mAdapter.isInitialized) mActivity?.unregisterReceiver(historyReceiver)
        super.onDestroy()
    }
}
