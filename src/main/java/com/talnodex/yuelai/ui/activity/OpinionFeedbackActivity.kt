/*
 * Lists the user's submitted feedback in a paged pull-to-refresh list of ten items per request,
 * and lets the user open a reply or write new feedback. initData sends the current page to
 * selectFeedback. On success the response either replaces the list, after a pull-down refresh, or
 * is appended to it. The server's page, total and page count then overwrite the local counters,
 * and those counters decide whether loading more stays enabled. Returning from the edit screen
 * with RESULT_OK clears the list and reloads from page 1.
 */
package com.talnodex.yuelai.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.FeedbackBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.adapter.OpinionFeedbackAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.ToastUtils

/**
 * page starts at 0, so the first request from onCreate sends page 0. While pagejs is 0 the page
 * count is unknown, and every end-of-list check treats that as "more may follow".
 */
class OpinionFeedbackActivity : BaseActivity() {
    private lateinit var mAdapter: OpinionFeedbackAdapter
    /**
     * The adapter shares this list; a refresh replaces it with the server's list, so the adapter's
     * list field is reassigned after each success.
     */
    private var mData: MutableList<FeedbackBean>? = null
    //页码
    var page = 0
    //总条数
    var total = 0
    //总页数
    var pagejs = 0
    //下拉刷新
    var pull_state = false

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single)
        findViewById<TextView>(R.id.top_title).text = "我的反馈"
        findViewById<TextView>(R.id.top_back).setOnClickListener( MyClick(1))
        findViewById<TextView>(R.id.top_right2).setOnClickListener(MyClick())
        initView()
        initRecycleView()
        // initView must run first, because initData's response uses mAdapter.
        initData()
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.top_back -> {
                finish()
            }
            R.id.top_right2 -> {
                // Request code 100 is not checked on return; any RESULT_OK triggers a reload.
                startActivityForResult(Intent(mActivity, FeedbackEditActivity::class.java),100)
            }
        }
    }

    private fun initView() {
        mData = ArrayList()
        // The adapter gets the same list instance and the click handler defined below.
        mAdapter = OpinionFeedbackAdapter(mActivity, mData, itemClick)
        findViewById<SCRecyclerView>(R.id.single_rv).adapter = mAdapter
    }

      /*
      * 初始化RecycleView
      * */
    private fun initRecycleView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<SCRecyclerView>(R.id.single_rv).setLoadingListener(loadingListener)
        findViewById<SCRecyclerView>(R.id.single_rv).setPullRefreshEnabled(true)
        findViewById<SCRecyclerView>(R.id.single_rv).setLoadingMoreEnabled(true)
        // Keeps up to 200 off-screen item views cached.
        findViewById<SCRecyclerView>(R.id.single_rv).setItemViewCacheSize(200)
        findViewById<SCRecyclerView>(R.id.single_rv).setHasFixedSize(true)
        findViewById<SCRecyclerView>(R.id.single_rv).setNestedScrollingEnabled(false)
        findViewById<SCRecyclerView>(R.id.single_rv).layoutManager = layoutManager
    }

    /*
    * 上拉加载，下拉刷新
    * */
    private val loadingListener: SCRecyclerView.LoadingListener = object : SCRecyclerView.LoadingListener {

        override fun onRefresh() {
            // Resetting pagejs to 0 makes the end checks pass until the server reports a count
            // again. pull_state makes the next success replace the list instead of appending to
            // it.
            page = 1
            pagejs = 0
            pull_state = true
            initData()
        }

        override fun onLoadMore() {
            // For example, once the server has reported page 3 of pageJs 3, another pull shows the
            // toast and turns load-more off instead of requesting page 4.
            if (pagejs != 0 && page >= pagejs) {
                ToastUtils.showMessage(applicationContext, "没有更多内容了")
                findViewById<SCRecyclerView>(R.id.single_rv).loadMoreComplete()
                //已经到底，禁止继续上滑刷新
                findViewById<SCRecyclerView>(R.id.single_rv).setLoadingMoreEnabled(false)
            } else {
                // The page number is raised before the request, and the page in the response then
                // overwrites it.
                page++
                initData()
            }
        }
    }

    //请求数据
    private fun initData() {
        val map = LinkedHashMap<String, Any>()
        map["page"] = page
        map["size"] = 10
        // 请求接口
        RClient.getImpl(mActivity, false)
            .selectFeedback(map, object : ResponseCallBack<BaseBean<FeedbackBean>> {
                override fun success(resultBean: BaseBean<FeedbackBean>?) {
                    // A missing or empty list shows the empty view and switches off both pull
                    // gestures, whatever items are already listed.
                    if (resultBean!!.list==null ||resultBean.list!!.size==0){
                        findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
                        findViewById<SCRecyclerView>(R.id.single_rv).setPullRefreshEnabled(false)
                        findViewById<SCRecyclerView>(R.id.single_rv).setLoadingMoreEnabled(false)
                    }else{
                        findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
                        if (pull_state){
                            // The list object from the response is used directly as the new data.
                            mData = resultBean.list
                        }else{
                            mData!!.addAll(resultBean.list!!)
                        }
                        // This is cleared so that later load-more pages append again.
                        pull_state = false
                        mAdapter.list = mData
                        mAdapter.notifyDataSetChanged()

                        page = resultBean.page
                        total = resultBean.total
                        pagejs = resultBean.pageJs

                        findViewById<SCRecyclerView>(R.id.single_rv).loadMoreComplete()
                        findViewById<SCRecyclerView>(R.id.single_rv).refreshComplete()
                        // This is the same end check as onLoadMore. For example, page 2 of pageJs
                        // 5 keeps load-more on, while page 5 of 5 turns it off.
                        if (pagejs != 0 && page >= pagejs) {
                            //已经到底，禁止继续上滑刷新
                            findViewById<SCRecyclerView>(R.id.single_rv).setLoadingMoreEnabled(false)
                        } else {
                            findViewById<SCRecyclerView>(R.id.single_rv).setLoadingMoreEnabled(true)
                        }
                    }
                }

                override fun fail(msg: String?) {
                    // The pull or load ends, and the empty view shows only when nothing is listed.
                    findViewById<SCRecyclerView>(R.id.single_rv).loadMoreComplete()
                    findViewById<SCRecyclerView>(R.id.single_rv).refreshComplete()
                    if (mData!!.isEmpty()) findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
                }
            })
    }

    /*
    * item点击事件
    * reply 为 1 时打开回复详情
    * */
    private val itemClick = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            // Only items whose reply flag is 1 open FeedbackResult, with the item id passed as the
            // string extra "fid"; taps on other items do nothing.
            if (mData!![position].reply == 1){
                val intent = Intent(mActivity, FeedbackResult::class.java)
                intent.putExtra("fid",mData!![position].id.toString())
                startActivity(intent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK){
            // pull_state is false at this point, so clearing the list first makes the page-1
            // result append into an empty list, which has the same effect as a refresh.
            mData!!.clear()
            page = 1
            initData()
            ToastUtils.showMessage(mActivity,"提交反馈成功！")
        }
    }
}
