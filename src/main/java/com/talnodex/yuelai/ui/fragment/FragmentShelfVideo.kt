/*
 * Shows the user's saved videos as a vertical list, filled first from the local database and then,
 * when a user token is present, merged with a page of saved videos from the server. initData calls
 * getShelfData, which replaces mDataList with local rows and switches between the list and the
 * empty placeholder. getServiceData then appends server entries whose names are not yet listed and
 * writes them to the local database, so later local reads include them. Message 1000,
 * pull-to-refresh, tapping the placeholder and returning from the detail or manager screens all
 * reload through these same two methods.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.sjm.xiaodethird.R
import java.util.ArrayList
import java.util.LinkedHashMap

class FragmentShelfVideo : BaseFragment() {
    private var mDataList: MutableList<BookBean>? = null
    private lateinit var mAdapter: ShelfCartoonAdapter
    /**
     * page is sent to the server as the page number, and load-more compares it with pagejs; both
     * start at 0, so the first load-more hits the no-more-data branch.
     */
    var page = 0
    var pagejs = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Only the empty placeholder is handled here: tapping it rereads the local rows.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.shelf_default -> {
                getShelfData()
            }
        }
    }


    /**
     * Message 1000 empties the current list and reloads from the database; any other code is
     * handled only by the base class.
     */
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            1000 -> {
                //刷新页面
                println("刷新影视收藏信息   +++++      ")
                mDataList?.clear()
                getShelfData()
            }
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        val manager = LinearLayoutManager(activity)
        manager.orientation = RecyclerView.VERTICAL
        rootView.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).setItemViewCacheSize(200)
        rootView.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).setHasFixedSize(true)
        rootView.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).isNestedScrollingEnabled = false
        rootView.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).layoutManager = manager
        // Items are spaced by 5dp, converted to pixels for the current screen density.
        rootView.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).addItemDecoration(LinearLayoutDecoration(
            QUtils.dip2px(context!!, 5f), true))
        val clickListener = object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                // When isFastClick returns false the tap is ignored and nothing is opened.
                if (!QUtils.isFastClick()) {
                    return
                }
                println("章节ID: " + mDataList!![position].id)
                // The detail screen gets the row's name, web_id and chapter_index (as playIndex);
                // request code 2003 makes onActivityResult rerun initData when it returns.
                val intent = Intent(context, VideoDetailsActivity::class.java)
                intent.putExtra("name", mDataList!![position].name)
                intent.putExtra("web_id", mDataList!![position].web_id)
                intent.putExtra("playIndex", mDataList!![position].chapter_index)
                startActivityForResult(intent, 2003)
            }
        }
        val longClickListener = object : View.OnLongClickListener{
            override fun onLongClick(view: View?): Boolean {
                Logger.i("shelfBook", "长按了适配器" + Integer.parseInt(view!!.tag.toString()))
                // Long-pressing any row opens the manager screen with type video; request code
                // 3002 reloads the shelf on return.
                val intent = Intent(mActivity, ShelfMangerActivity::class.java)
                intent.putExtra("type", "video")
                startActivityForResult(intent, 3002)
                return true
            }
        }
        // The adapter starts with no list; rows arrive later through setList in getShelfData or
        // the server callback.
        mAdapter = ShelfCartoonAdapter(activity!!, null, clickListener,longClickListener)
        rootView.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).adapter = mAdapter
        rootView.findViewById<ConstraintLayout>(com.talnodex.yuelai.R.id.shelf_default).setOnClickListener(
            MyClick()
        )
        // An empty list is set here so that the !! accesses in the listeners cannot fail before
        // the first database read replaces it.
        mDataList = ArrayList()
        rootView.findViewById<SmartRefreshLayout>(com.talnodex.yuelai.R.id.refreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // Pull-to-refresh resets paging to page 1 with pagejs 0, then rereads only the
                    // local rows; the server is not queried here.
                    page = 1
                    pagejs = 0
                    mDataList!!.clear()
                    getShelfData()
                }
            })
        rootView.findViewById<SmartRefreshLayout>(com.talnodex.yuelai.R.id.refreshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    //接口判断是否加载完成
                    if (page >= pagejs) {
                        ToastUtils.showMessage(context!!, "没有更多数据了")
                        refreshLayout.finishLoadMore()
                        refreshLayout.setEnableLoadMore(false)
                    } else {
                        page++
                        getShelfData()
                    }
                }
            })
    }

    override fun initData() {
        getShelfData()
        // The server is queried only when a user token is set; without one the shelf shows local
        // rows only.
        if (QUtils.user.token != "") {
            getServiceData()
        }
    }

    private fun getShelfData() {
        // mDataList is replaced by a new list rather than filled in place, so it always holds
        // exactly the rows read for type 3.
        mDataList = SqlDataUtils.selectShelf("3")
        if (mDataList!!.size > 0) {
            mAdapter.setList(mDataList!!)
            rootView!!.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).visibility = View.VISIBLE
            rootView!!.findViewById<ConstraintLayout>(com.talnodex.yuelai.R.id.shelf_default).visibility = View.GONE
        } else {
            rootView!!.findViewById<ConstraintLayout>(com.talnodex.yuelai.R.id.shelf_default).visibility =
                View.VISIBLE
            rootView!!.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).visibility = View.GONE
        }
        // Both indicators are finished, so whichever gesture started the load stops its spinner,
        // even when the shelf is empty.
        rootView!!.findViewById<SmartRefreshLayout>(com.talnodex.yuelai.R.id.refreshLayout).finishLoadMore()
        rootView!!.findViewById<SmartRefreshLayout>(com.talnodex.yuelai.R.id.refreshLayout).finishRefresh()
    }

    /**
     * 获取服务器收藏
     */
    private fun getServiceData() {
        val map = LinkedHashMap<String, Any>()
        // The current page field is sent as is, so the first call from initData requests page 0
        // with 30 items.
        map["page"] = page
        map["size"] = 30
        RClient.getImpl(mActivity!!, false).getVideoCases(map, object : ResponseCallBack<BaseBean<VideoBean>>{
            override fun success(resultBean: BaseBean<VideoBean>?) {
                val mNetList = ArrayList<BookBean>()
                // A server item is skipped when any row already in mDataList has the same name.
                // For example, with local rows A and B and server items B and C, only C is added.
                for (k in resultBean!!.list!!.indices) {
                    var is_add = true
                    for (i in mDataList!!.indices) {
                        if (resultBean.list!![k].vod_name == mDataList!![i].name) {
                            //已存在不处理
                            is_add = false
                            break
                        }
                    }
                    if (is_add) {
                        val bean = resultBean.list!![k]
                        val bookBean = BookBean()
                        bookBean.web_id = bean.web_id
                        bookBean.name = bean.vod_name
                        bookBean.book_img = bean.vod_pic
                        bookBean.new_chapter = bean.chapter_name
                        bookBean.chapter_index = bean.read_xid
                        bookBean.chapter_list_url = bean.chapter_url
                        mNetList.add(bookBean)
                    }
                }

                // New rows are appended after the local ones, and the list is shown and the
                // placeholder hidden. If nothing is new, the view is left as getShelfData set it.
                if (mNetList.size > 0) {
                    mDataList!!.addAll(mNetList)
                    mAdapter.setList(mDataList!!)
                    rootView!!.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).visibility =
                        View.VISIBLE
                    rootView!!.findViewById<ConstraintLayout>(com.talnodex.yuelai.R.id.shelf_default).visibility =
                        View.GONE
                    // Each new row gets book_read_type 3 before being stored, matching the type
                    // getShelfData reads, so these rows come back from the database on the next
                    // local load.
                    for (i in mNetList.indices) {
                        mNetList[i].book_read_type = 3
                        Logger.i("fragmentShelf", "添加结果：" + SqlDataUtils.addShelf(mNetList[i]))
                    }
                }
            }

            override fun fail(msg: String?) {
                // On failure the empty placeholder is shown and the list is hidden, but only when
                // no local rows were loaded.
                if (mDataList!!.isNotEmpty()) return
                rootView!!.findViewById<ConstraintLayout>(com.talnodex.yuelai.R.id.shelf_default).visibility =
                    View.VISIBLE
                rootView!!.findViewById<RecyclerView>(com.talnodex.yuelai.R.id.recyclerview).visibility =
                    View.GONE
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Returning from the detail screen reruns initData, which rereads the database and
            // refetches the server page so that a changed playback position is picked up.
            2003 -> {
                initData()
            }
            3002 -> {
                //刷新
                initData()
            }
        }
    }

    /**
     * 返回页面标识
     */
    override fun addHandler(): String {
        return "shelf_cartoon"
    }

    override fun getLayout(): Int {
        // This layout must contain the recyclerview, shelf_default and refreshLayout ids, since
        // every lookup here is used without a null check.
        return com.talnodex.yuelai.R.layout.fragment_shelf
    }
}
