/*
 * Shows the bookshelf as a list, filling it from the local database and, when the user token is
 * non-empty, adding books from the server shelf. getShelfData rebuilds mDataList from SqlDataUtils
 * and hands it to the adapter. If message 2007 set a flag, it then sends every book to the server
 * once. Finally, getWebChapter starts one thread per book to fetch the newest chapter title from
 * the book's site. getServiceData appends server books whose names are not already listed and
 * saves them locally. A tap opens the reader (request 2003) and a long press opens the manager
 * (3002); returning from either runs initData again.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Message
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.activity.ShelfMangerActivity
import com.talnodex.yuelai.ui.adapter.ShelfAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.sjm.xiaodethird.R

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.fragment_shelf.view.*

class FragmentShelfBook : BaseFragment() {
    // With mode 1, a tap toggles selection through adapter.choose instead of opening the reader.
    private var mode = 0 //0 普通 1选择
    private var mDataList: MutableList<BookBean>? = mutableListOf()
    private lateinit var adapter: ShelfAdapter
    // Sent to the server as the page number; load-more raises it only while it is below pagejs, so
    // with both at 0 the first load-more shows the no-more toast and switches load-more off.
    var page = 0
    var pagejs = 0
    // Set by message 2007 and consumed by the next getShelfData, which clears it before syncing.
    private var update_service = false

    override fun addHandler(): String {
        return "shelf_book"
    }

    override fun getLayout(): Int =
        com.talnodex.yuelai.R.layout.fragment_shelf

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.shelf_default -> {
                getShelfData()
            }
        }
    }

    // 2007 only marks the flag, so the sync waits for the next getShelfData; 1000 reloads both
    // local and server data.
    override fun dealMessage(msg: Message) {
        when (msg.what) {
            2007 -> {
                update_service = true
            }
            1000 -> {
                initData()
            }
        }
    }

    override fun initView(rootView: View) {
        println("书架.....initView......")
        val layoutManager =
            LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.refreshLayout.setEnableLoadMore(false)
        rootView.recyclerview.setItemViewCacheSize(200)
        rootView.recyclerview.setHasFixedSize(true)
        rootView.recyclerview.isNestedScrollingEnabled = false
        rootView.recyclerview.layoutManager = layoutManager
        rootView.recyclerview.addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(
                    context!!,
                    5f
                ), true
            )
        )
        adapter = ShelfAdapter(
            context!!,
            null,
            object : OnRecyclerViewClickListener {
                override fun click(position: Int) {
                    // Returns early whenever QUtils.isFastClick() is false, so that tap does
                    // nothing.
                    if (!QUtils.isFastClick()) return
                    if (mode == 1) {
                        adapter.choose(position)
                    } else {
                        // The rule is looked up by the book's web_id under "book", and its url is
                        // written onto the bean before the bean goes to the reader.
                        val rule = CatchUtils.getOneRule(
                            mDataList!![position].web_id,
                            "book"
                        )
                        mDataList!![position].web_url = rule.url
                        val intent =
                            Intent(context, BookReadActivity::class.java)
                        println("章节ID: " + mDataList!![position])
                        intent.putExtra("book", mDataList!![position])
                        // Request code 2003 makes onActivityResult call initData when the reader
                        // closes.
                        startActivityForResult(
                            intent,
                            2003
                        )
                    }
                }
            },
            View.OnLongClickListener { v ->
                Logger.i("shelfBook", "长按了适配器" + v!!.tag.toString().toInt())
                val intent =
                    Intent(mActivity, ShelfMangerActivity::class.java)
                intent.putExtra("type", "book")
                startActivityForResult(intent, 3002)
                true
            }
        )
        rootView.recyclerview.adapter = adapter
        rootView.shelf_tv_all.setOnClickListener(MyClick())
        rootView.shelf_default.setOnClickListener(MyClick())
        // With an empty token, the placeholder is shown and the list hidden; tapping shelf_default
        // goes through click() and reloads local data.
        if (QUtils.user.token == "") {
            rootView.shelf_default.visibility = View.VISIBLE
            rootView.recyclerview.visibility = View.GONE
        }
        rootView.refreshLayout.setOnRefreshListener { getShelfData() }
        rootView.refreshLayout.setOnLoadMoreListener { refreshLayout ->
            if (page >= pagejs) {
                ToastUtils.showMessage(context!!, "没有更多数据了")
                refreshLayout.finishLoadMore()
                refreshLayout.setEnableLoadMore(false)
            } else {
                page++ //页数加1
                getShelfData()
            }
        }
    }

    override fun initData() {
        println("书架.....initData......")
        getShelfData()
        // Local data loads first and synchronously, so getServiceData's name check compares
        // against the database rows.
        if (QUtils.user.token != "") getServiceData()
    }

    private fun getShelfData() {
        rootView!!.layout_load.start()
        // Replaces the whole list each time, so every refresh starts again from what is stored in
        // the database.
        mDataList = SqlDataUtils.selectShelf("1")
        Logger.i("shelfBook", mDataList.toString())
        if (mDataList!!.size > 0) {
            adapter.replaceList(mDataList!!)
            rootView!!.recyclerview.visibility = View.VISIBLE
            rootView!!.shelf_default.visibility = View.GONE
        } else {
            rootView!!.shelf_default.visibility = View.VISIBLE
            rootView!!.recyclerview.visibility = View.GONE
        }
        rootView!!.layout_load.cancel()
        rootView!!.refreshLayout.finishLoadMore()
        rootView!!.refreshLayout.finishRefresh()
        // Clearing the flag before the loop means one 2007 message gives exactly one pass, with
        // one request per book.
        if (update_service) { //需要更新服务器书架信息
            update_service = false
            for (i in mDataList!!.indices) {
                updateService(mDataList!![i])
            }
        }
        getWebChapter()
    }

    //获取书架所有书籍在线更新信息
    private fun getWebChapter() {
        // Each thread captures its own index i and book, and writes its result back into
        // mDataList[i].
        for (i in mDataList!!.indices) {
            val book =
                mDataList!![i]
            val rule = CatchUtils.getOneRule(
                mDataList!![i].web_id,
                "book"
            )
            Thread(Runnable {
                try { //获取更新列表
                    // If rule.header is null, the !! throws inside the try; the catch logs it and
                    // skips only this book.
                    var doc = WebDataUtils.setHttpHeader(book.chapter_list_url, rule.header!!, rule.list_rules)
                    val title = WebDataUtils.getContentByRule(
                        doc,
                        rule.title_rule,
                        1
                    )
                    //如果名字相同
                    if (title == book.name) {
                        mDataList!![i].web_new_chapter =
                            WebDataUtils.getContentByRule(
                                doc,
                                rule.new_chapter_rule
                            )
                        doc.select(rule.title_url_rule).attr("href")
                        mDataList!![i].web_url = rule.url
                        //如果没有最新章节
                        if (mDataList!![i].web_new_chapter == "") { //获取章节列表
                            val chapterList = doc.select(rule.chapter_list_rule)
                            mDataList!![i].web_new_chapter =
                                chapterList[chapterList.size - 1].select(
                                    rule.chapter_url_rule
                                ).text()
                        }
                    }
                    // Posting to the RecyclerView runs the refresh on the UI thread; each book
                    // that reaches this point triggers its own full refresh, so N books can mean N
                    // refreshes.
                    rootView!!.recyclerview.post {
                        adapter.notifyDataSetChanged()
                        rootView!!.layout_load.cancel()
                    }
                } catch (e: Exception) {
                    Logger.i("fragmentShelfBook", "书架获取新章节异常$e")
                }
            }).start()
        }
    }

    //更新服务书架
    private fun updateService(book: BookBean) {
        // chapter_name is filled from new_chapter, not from the web_new_chapter that getWebChapter
        // fills.
        val map = HashMap<String, Any>()
        map["type"] = "cases"
        map["web_id"] = book.web_id
        map["book_name"] = book.name
        map["book_pic"] = book.book_img
        map["chapter_url"] = book.chapter_list_url
        map["chapter_name"] = book.new_chapter
        // Success and failure are only logged, and nothing is retried.
        RClient.getImpl(mActivity!!, false).getBookAdd(map, object :
            ResponseCallBack<BookBean> {
            override fun success(result: BookBean?) {
                Logger.i("bookDetailsActivity", "更新书架成功...")
            }

            override fun fail(msg: String?) {
                Logger.i("bookDetailsActivity", "保存异常：$msg")
            }
        })
    }

    fun getServiceData() {
        // LinkedHashMap keeps page before size in the request.
        val map = LinkedHashMap<String, Any>() //书库列表
        map["page"] = page
        // Asks for 30 books per page.
        map["size"] = 30
        RClient.getImpl(mActivity!!, false).getBookCases(map, object :
            ResponseCallBack<BaseBean<BookBean>> {
            override fun success(resultBean: BaseBean<BookBean>?) {
                // The !! on resultBean and list throws if the server returns either as null.
                Logger.i("fragmentShelfBook", "书架内容：" + resultBean!!.list!!.toString())
                rootView!!.layout_load.cancel()
                val newList: MutableList<BookBean> =
                    ArrayList<BookBean>()
                for (i in resultBean.list!!.indices) {
                    val name = resultBean.list!![i].name //获取某一本书的名字
                    // Books are matched by name only. For example, with local "A" and "B" and
                    // server "B" and "C", only "C" is added, even if the server's "B" comes from
                    // another site.
                    var mark = true //不重复标志
                    for (j in mDataList!!.indices) {
                        if (name == mDataList!![j].name) {
                            mark = false
                            break
                        }
                    }
                    if (mark) { //没有匹配到相同名字的则追加
                        val bean = resultBean.list!![i]
                        // The server's chapter_url is copied into chapter_list_url, the field
                        // getWebChapter fetches from.
                        bean.chapter_list_url =
                            bean.chapter_url //赋值信息
                        newList.add(bean)
                    }
                }
                if (newList.size > 0) {
                    // New books are placed after the existing rows, and the adapter gets the
                    // merged list.
                    mDataList!!.addAll(newList)
                    adapter.replaceList(mDataList!!)
                    rootView!!.recyclerview.visibility = View.VISIBLE
                    rootView!!.shelf_default.visibility = View.GONE
                    for (x in newList.indices) {
                        // book_read_type is set to 1 before each addShelf, and the rows are saved
                        // so the next selectShelf includes them.
                        newList[x].book_read_type = 1
                        val result =
                            SqlDataUtils.addShelf(newList[x])
                        Logger.i("fragmentShelf", "添加结果：$result")
                    }
                }
            }

            // On failure the list keeps only the local data.
            override fun fail(msg: String?) {}
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.i("fragment_", "书架返回....")
        // Any other request code does not reload.
        if (requestCode == 2003 || requestCode == 3002) {
            initData() //点击进入阅读界面出来之后刷新
        }
    }
}
