/*
 * Shows a list of saved video favourites read from a local database and adds entries fetched from
 * a remote service when a user token is present. initData first loads local rows through
 * getShelfData, then getServiceData asks for a page of remote items. Remote items whose name
 * matches no local row are appended and saved locally. mDataList is the shared source for the
 * adapter: getShelfData replaces it, and the remote merge reads and extends it, so the local load
 * must run first. Pull-to-refresh, handler message 1000 and returns from request codes 2003 or
 * 3002 all reload the list.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.activity.ShelfMangerActivity
import com.talnodex.yuelai.ui.adapter.ShelfCartoonAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class FragmentShelfVoice : BaseFragment() {
    private lateinit var mAdapter: ShelfCartoonAdapter
    /**
     * Set to an empty list in initView, replaced by every getShelfData call and extended by
     * getServiceData with new remote rows.
     */
    private var mDataList: MutableList<BookBean>? = null
    /**
     * Sent as the request page by getServiceData. Pull-to-refresh resets it to 1, and load-more
     * raises it while it is below pagejs.
     */
    var page = 0
    /**
     * The bound that load-more checks. Refresh sets it to 0, so afterwards page 1 >= 0 and the
     * next load-more stops at once.
     */
    var pagejs = 0

    override fun addHandler(): String {
        return "shelf_cartoon"
    }

    override fun getLayout(): Int {
        return R.layout.fragment_shelf
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun click(v: View?, arg: Int) {
        // v!! throws for a null view. Only the empty-shelf placeholder, wired to MyClick in
        // initView, is handled, and tapping it re-reads the local rows.
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.shelf_default -> {
                getShelfData()
            }
        }
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        if (msg.what == 1000) {//刷新影视收藏信息
            println("刷新影视收藏信息   +++++      ")
            // The old list is emptied before getShelfData replaces the reference with fresh
            // database rows.
            mDataList?.clear()
            getShelfData()
        }

    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        val layoutManager =
            LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<RecyclerView>(R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<RecyclerView>(R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<RecyclerView>(R.id.recyclerview).setNestedScrollingEnabled(false)
        rootView.findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(layoutManager)
        rootView.findViewById<RecyclerView>(R.id.recyclerview)
            .addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(context!!, 5f), true))
        // The adapter starts without data and receives rows through setList.
        mAdapter = ShelfCartoonAdapter(activity!!, null,  object :
            OnRecyclerViewClickListener {
            override fun click(position: Int) {
                // The tapped row's id is logged only when QUtils.isFastClick returns true.
                if (QUtils.isFastClick()) {
                    println("章节ID: " + mDataList!![position].id)
                }
            }
        }, object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                Logger.i(
                    "shelfBook",
                    "长按了适配器" + Integer.parseInt(v!!.tag.toString())
                )
                val intent = Intent(mActivity, ShelfMangerActivity::class.java)
                intent.putExtra("type", "video")
                // Request code 3002 makes onActivityResult rerun initData when the manager screen
                // returns.
                startActivityForResult(intent, 3002)

                return true
            }
        })
        rootView.findViewById<RecyclerView>(R.id.recyclerview).adapter = mAdapter
        rootView.findViewById<ConstraintLayout>(R.id.shelf_default)
            .setOnClickListener(MyClick())
        // A non-null empty list lets the refresh handler and the fail callback use !! before any
        // load has run.
        mDataList = ArrayList()
        // 启用下拉刷新功能
        rootView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            page = 1
            pagejs = 0
            mDataList!!.clear()
            getShelfData()
        }
        // 添加触发加载更多监听
        rootView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Once page reaches pagejs, the spinner is stopped and load-more is switched off, so
            // it does not fire again.
            if (page >= pagejs) {
                ToastUtils.showMessage(context!!, "没有更多数据了")
                it.finishLoadMore()
                it.setEnableLoadMore(false)
            } else {
                page++
                getShelfData()
            }
        }
    }

    override fun initData() {
        getShelfData()
        // Remote favourites are fetched only when the user token is not an empty string.
        if (QUtils.user.token != "") {
            getServiceData()
        }
    }
    /**
     * 拿到本地的影视收藏记录
     */
    private fun getShelfData() {
        // Rows are selected with type "3", the same type that getServiceData stamps on the remote
        // rows it saves, so those rows come back here.
        mDataList = SqlDataUtils.selectShelf("3")
        if (mDataList!!.size > 0) {
            mAdapter.setList(mDataList!!)
            rootView!!.findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            rootView!!.findViewById<ConstraintLayout>(R.id.shelf_default).visibility = View.GONE
        } else {
            rootView!!.findViewById<ConstraintLayout>(R.id.shelf_default).visibility = View.VISIBLE
            rootView!!.findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
        }
        // Both finish calls run in either branch, so the refresh and load-more spinners stop after
        // every reload.
        rootView!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        rootView!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
    }

    /**
     * 拿远端数据
     */
    private fun getServiceData() {
        // 准备请求参数
        val params: MutableMap<String, Any> = mutableMapOf()
        params["page"] = page
        // Page size is fixed at 30, and page is 0 until a refresh sets it to 1.
        params["size"] = 30
        RClient.getImpl(mActivity!!, false)
            .getVideoCases(params, object : ResponseCallBack<BaseBean<VideoBean>> {
                override fun success(resultBean: BaseBean<VideoBean>?) {
                    val netList: MutableList<BookBean> = mutableListOf()
                    // resultBean!! and list!! throw if the response or its list is null.
                    for (i in 0 until resultBean!!.list!!.size) {
                        var hasNoSame = true// 为 true 表示本地没有同名数据
                        // Duplicates are found by name only. With local rows A and B and remote
                        // items A and C, only C is added.
                        for (j in 0 until mDataList!!.size) {
                            if (resultBean.list!![i].vod_name == mDataList!![j].name) {
                                hasNoSame = false
                                break
                            }
                        }
                        if (hasNoSame) {
                            // Remote fields are copied onto a new BookBean so remote rows share
                            // the local row type.
                            with(resultBean.list!![i]) {
                                val bookBean = BookBean()
                                bookBean.web_id = web_id
                                bookBean.name = vod_name
                                bookBean.book_img = vod_pic
                                bookBean.new_chapter = chapter_name
                                bookBean.chapter_index = read_xid
                                bookBean.chapter_list_url = chapter_url
                                netList.add(bookBean)
                            }
                        }
                    }
                    // The list and the visibility change only when something new arrived, so an
                    // all-duplicate reply leaves the screen as it is.
                    if (netList.size > 0) {
                        mDataList!!.addAll(netList)
                        mAdapter.setList(mDataList!!)
                        rootView!!.findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
                        rootView!!.findViewById<ConstraintLayout>(R.id.shelf_default).visibility =
                            View.GONE

                        for (i in 0 until netList.size) {
                            // The type is set before saving, so the stored rows match the "3"
                            // query, and the name check keeps later syncs from adding them twice.
                            netList[i].book_read_type = 3
                            Logger.i(
                                "fragmentShelf",
                                "添加结果：" + SqlDataUtils.addShelf(netList[i])
                            )
                        }
                    }
                }

                override fun fail(msg: String?) {
                    // The empty placeholder replaces the list only when no local rows were loaded.
                    if (mDataList!!.isNotEmpty()) return
                    rootView!!.findViewById<ConstraintLayout>(R.id.shelf_default).visibility =
                        View.VISIBLE
                    rootView!!.findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes rerun initData, which re-reads the local rows and, with a token, syncs again.
        if (requestCode == 2003 || requestCode == 3002) {
            initData()
        }
    }

}
