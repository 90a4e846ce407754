/*
 * Shows the comic shelf as a list that is filled first from the local database and then topped up
 * from a server query. Server books whose name is not already in the list are appended and saved
 * locally. initView builds the list and its listeners and must run before getShelfData, which
 * touches mAdapter and rootView. initData loads local rows before the server merge, because the
 * merge checks names against mDataList. Returning from the reader or the shelf manager runs
 * initData again.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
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
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.sjm.xiaodethird.R
import kotlinx.android.synthetic.main.fragment_shelf.view.*

class FragmentShelfCartoon : BaseFragment() {

    // Sent as "page" in the server request; refresh sets it to 1 and load-more increases it.
    var page = 0

    // Upper bound for load-more. After a refresh, page is 1 and pagejs is 0, so the load-more
    // check page >= pagejs holds and load-more is turned off.
    var pagejs = 0

    private lateinit var mAdapter: ShelfCartoonAdapter
    // Replaced by each getShelfData call and handed to mAdapter by reference. The click handler
    // reads mDataList!![position], so it relies on the adapter showing this same list in the same
    // order.
    private var mDataList: MutableList<BookBean>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.shelf_default -> getShelfData()

        }
    }

    // Message 1000 clears the current list and reloads it from the local database only; no server
    // query follows.
    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        when (msg.what) {
            1000 -> {
                println("刷新漫画书架信息   +++++      ")
                mDataList?.clear()
                getShelfData()
            }
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        val mLayoutManager = LinearLayoutManager(activity)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // Keeps up to 200 off-screen item views bound, so scrolling back does not rebind them.
        rootView.recyclerview.setItemViewCacheSize(200)
        rootView.recyclerview.setHasFixedSize(true)
        rootView.recyclerview.isNestedScrollingEnabled = false
        rootView.recyclerview.layoutManager = mLayoutManager
        rootView.recyclerview.addItemDecoration(
                LinearLayoutDecoration(
                        QUtils.dip2px(context!!, 5f),
                        true
                )
        )

        mAdapter = ShelfCartoonAdapter(activity!!, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {

                // Opens the reader only when QUtils.isFastClick() returns true.
                if (!QUtils.isFastClick()) {
                    return
                }
                println("章节ID: ${mDataList!![position].id}")
                val intent = Intent(getContext(), ComicReadActivity::class.java)
                intent.putExtra("comic",mDataList!![position])
                // Request code 2003 makes onActivityResult reload the shelf after the reader
                // closes.
                startActivityForResult(intent, 2003)
            }
        }, object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                // Throws if the view or its tag is null, or if the tag is not an integer string.
                Logger.i("shelfBook", "长按了适配器" + Integer.parseInt(view!!.tag.toString()))

                val intent = Intent(mActivity, ShelfMangerActivity::class.java)
                intent.putExtra("type", "comic")
                startActivityForResult(intent, 3002)
                return true
            }
        })
        rootView.recyclerview.adapter = mAdapter

        rootView.shelf_default.setOnClickListener(MyClick())

        // Gives the list a value before any load, so refresh or a failed server call before
        // initData finds an empty list instead of null.
        mDataList = ArrayList()

        // Resets paging and reloads from the database only.
        rootView.refreshLayout.setOnRefreshListener {
            page = 1

            pagejs = 0
            mDataList!!.clear()
            getShelfData()
        }

        rootView.refreshLayout.setOnLoadMoreListener { refreshLayout: RefreshLayout ->

            if (page >= pagejs) {
                ToastUtils.showMessage(context!!, "没有更多数据了")
                refreshLayout.finishLoadMore()
                refreshLayout.setEnableLoadMore(false)
            } else {
                page += 1
                getShelfData()
            }

        }

    }

    override fun initData() {
        //查询数据库
        getShelfData()
        //查询服务器
        if (QUtils.user.token != "")
            getServiceData()
    }

    // Ends both the refresh and the load-more indicators in every case, so neither keeps spinning
    // when the shelf is empty.
    private fun getShelfData() {
        mDataList = SqlDataUtils.selectShelf("2")
        if (mDataList!!.size > 0) {
            mAdapter.setList(mDataList!!)
            rootView!!.recyclerview.visibility = View.VISIBLE
            rootView!!.shelf_default.visibility = View.GONE
        } else {
            rootView!!.shelf_default.visibility = View.VISIBLE
            rootView!!.recyclerview.visibility = View.GONE
        }

        rootView!!.refreshLayout.finishLoadMore()
        rootView!!.refreshLayout.finishRefresh()
    }

    private fun getServiceData() {
        val map = mutableMapOf<String, Any>()
        map["page"] = page
        // Asks the server for at most 30 books per page.
        map["size"] = 30


        RClient.getImpl(
                mActivity!!,
                false
        ).getComicCases(map, object : ResponseCallBack<BaseBean<BookBean>> {

            override fun success(resultBean: BaseBean<BookBean>?) {
                // Holds the server books missing from the list, matched by name only. For example,
                // local [A, B] and server [B, C] give [C]. Each kept book gets chapter_url copied
                // into chapter_list_url.
                val list = ArrayList<BookBean>()
                //取出自己服务器的
                for (i in resultBean!!.list!!.indices) {
                    //  取出自己服务器的书的名字
                    val name = resultBean.list!![i].name
                    //  查看这本书是否已经存在本地的数据库了
                    var isNotInBooks = true
                    for (j in mDataList!!.indices) {
                        if (name == mDataList!![j].name) {
                            isNotInBooks = false
                            break
                        }
                    }

                    if (isNotInBooks) {
                        val bookBean = resultBean.list!![i]
                        bookBean.chapter_list_url = bookBean.chapter_url
                        list.add(bookBean)
                    }
                }
                //  如果查询到了数据则存到本地数据库
                if (list.size > 0) {
                    // The new books are shown before they are saved. Setting book_read_type to 2
                    // afterwards changes the same objects the adapter already holds. A failed
                    // addShelf is only logged.
                    mDataList!!.addAll(list)
                    mAdapter.setList(mDataList!!)
                    rootView!!.recyclerview.visibility = View.VISIBLE
                    rootView!!.shelf_default.visibility = View.GONE

                    for (i in list.indices) {
                        list[i].book_read_type = 2
                        val result = SqlDataUtils.addShelf(list[i])
                        Logger.i("fragmentShelf", "添加结果：$result")
                    }
                }
            }

            override fun fail(msg: String?) {
                // A failed server query shows the empty-shelf view and hides the list, but only
                // when the local query found nothing.
                if (mDataList!!.isNotEmpty()) return
                rootView!!.shelf_default.visibility = View.VISIBLE
                rootView!!.recyclerview.visibility = View.GONE
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the reader (2003) and the manager (3002) cause a reload from the database and, when
        // a token is present, from the server, whatever the resultCode.
        if (requestCode == 2003 || requestCode == 3002) {
            initData()
        }
    }

    override fun getLayout(): Int {
        return com.talnodex.yuelai.R.layout.fragment_shelf
    }

    override fun addHandler(): String {
        return "shelf_cartoon"
    }
}
