/*
 * Lets the user pick and delete saved shelf entries of one kind, chosen by the intent's "type"
 * extra. Rows are loaded from local storage through SqlDataUtils.selectShelf and shown in a
 * ShelfAdapter. Tapping a row toggles its selection and updates the delete count, and the
 * select-all button flips its label. Deleting asks for confirmation, removes each chosen row
 * locally, then sends the names to the server endpoint for that kind. A successful reply reloads
 * the list, and the activity closes once the list is empty.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.adapter.ShelfAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils

/**
 * @Description 书架管理
 */
class ShelfMangerActivity : BaseActivity() {

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Maps the intent extra to a code: 1 book, 2 comic, 3 video, 0 anything else, including a
     * missing extra. It is passed as a string to SqlDataUtils and picks the delete endpoint.
     */
    private var mType = 0

    private lateinit var adapter : ShelfAdapter

    private var mDataList: MutableList<BookBean>? = null
    /**
     * Only drives the button label and is never read back from the adapter. Starting true means
     * the first tap shows "取消全选".
     */
    private var selectAllNext = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shelf_manger_acitvity)

        // initView must run first, because getShelfData uses the lateinit adapter and would throw
        // if it were still unassigned.
        initView()
        initData()
    }

    private fun initData() {

        getShelfData()
    }

    private fun initView() {
        findViewById<TextView>(R.id.top_title).text = "编辑书架"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.tv_delete).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.select_all).setOnClickListener(MyClick())

        val manager = LinearLayoutManager(mActivity)
        manager.orientation = RecyclerView.VERTICAL

        // For example, "comic" gives 2, and a null extra falls to else and gives 0.
        mType = when (intent.getStringExtra("type")) {
            "book" -> 1
            "comic" -> 2
            "video" -> 3
            else -> 0
        }


        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = manager
        // Adds a 5dp gap between items, converted to pixels for the current screen density.
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    mActivity,
                    5f
                ), true
            )
        )
        adapter = ShelfAdapter(mActivity, null, object : OnRecyclerViewClickListener {
            override fun click(position: Int) {
                adapter.choose(position)
                // The label shows the current count after each toggle, for example "删除(3)" with
                // three rows chosen.
                findViewById<TextView>(R.id.tv_delete).text = "删除(${adapter.getDeleteList().size})"
            }

        }, null)
        adapter.setType(mType)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
    }

    override fun click(v: View?, arg: Int) {
        // A null view throws here rather than being ignored.
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }

            R.id.select_all -> {
                adapter.chooseAll()
                if (selectAllNext) {
                    findViewById<TextView>(R.id.select_all).text = "取消全选"
                } else {
                    findViewById<TextView>(R.id.select_all).text = "全选"
                }

                selectAllNext = !selectAllNext
            }

            R.id.tv_delete -> {
                GetDialog.commonConfirmPop(mActivity, "删除书库", "确认删除选中内容！", object : GetDialog.OnClick {
                    override fun click(pos: Int) {
                        // Any dialog result other than 0 counts as confirmation.
                        if (pos != 0) {
                            deleteShelf()
                        }
                    }
                })
            }
        }
    }

    /**
     * 删除书架数据，本地删除的同时，服务器同步删除
     */
    private fun deleteShelf() {
        val chosen = adapter.getDeleteList()
        if (chosen.size == 0) {
            return
        }

        // Every index is filled in the loop below, so no null reaches the request.
        val quotedNames = arrayOfNulls<String>(chosen.size)

        chosen.indices.forEach {
            // Local rows are removed before, and regardless of, the server call.
            SqlDataUtils.deleteShelf(chosen[it].name, mType.toString())

            quotedNames[it] = "\"" + chosen[it].name + "\""
        }

        // For names A and B, contentToString yields ["A", "B"], which is sent as the name value.
        val params: MutableMap<String, Any> = mutableMapOf(
            "type" to "cases",
            "name" to quotedNames.contentToString()
        )
        // With mType 0, no request is sent, so local rows are deleted but the list is not
        // refreshed.
        if (mType == 1) {

            // A failure is only logged. The local rows are already gone, so the on-screen list
            // stays stale until the next reload.
            RClient.getImpl(mActivity).getBookDel(params, object : ResponseCallBack<BookBean>{
                override fun success(resultBean: BookBean?) {
                    delResultSelect()
                }

                override fun fail(msg: String?) {
                    Logger.i("shelfMangerActivity", "异常：$msg")
                }

            })
        }else if (mType == 2) {

            RClient.getImpl(mActivity).getComicDel(params, object : ResponseCallBack<ComicBean>{
                override fun success(resultBean: ComicBean?) {
                    delResultSelect()
                }

                override fun fail(msg: String?) {
                    Logger.i("shelfMangerActivity", "异常：$msg")
                }

            })
        }else if (mType == 3) {

            RClient.getImpl(mActivity).getVideoDel(params, object : ResponseCallBack<VideoBean>{
                override fun success(resultBean: VideoBean?) {
                    delResultSelect()
                }

                override fun fail(msg: String?) {
                    Logger.i("shelfMangerActivity", "异常：$msg")
                }

            })
        }

    }

    private fun delResultSelect() {
        ToastUtils.showMessage(mActivity, "删除成功")

        // Resets the label without a count, because the reload below drops the deleted rows.
        findViewById<TextView>(R.id.tv_delete).text = "删除"

        getShelfData()
    }

    private fun getShelfData(){
        // Assumes selectShelf returns a non-null list; a null here makes the !! below throw.
        mDataList = SqlDataUtils.selectShelf(mType.toString())

        if (mDataList!!.size == 0) {
            // finish() does not return from this method. With an empty list the code below still
            // runs and shows the empty view while the activity closes.
            finish()
        }

        Logger.i("shelfBook", mDataList.toString())

        if (mDataList!!.size > 0) {
            adapter.replaceList(mDataList!!)
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.iv_no_data).visibility = View.GONE

            // Applied on every reload that finds rows, so the adapter is always in this mode after
            // a delete.
            adapter.setMode(true)
        } else {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.iv_no_data).visibility = View.VISIBLE

        }

    }
}
