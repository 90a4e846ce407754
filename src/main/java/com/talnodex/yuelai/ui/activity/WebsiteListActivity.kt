/*
 * Lists the source sites that carry one title, named in the launching intent, and returns the
 * chosen site to the caller. initData first fills the list from sources already saved in the local
 * database. getWebData then runs each search rule on a background thread: it fetches a search page
 * and each detail page with jsoup, and merges the matches into the list on the UI thread.
 * mListWebSite and the adapter's list get the same rows in the same order, because a click looks
 * up its position in mListWebSite. On a click, the cached copy of the book is deleted and the
 * entry's id and URL go back through setResult.
 */
package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.adapter.WebsiteListAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils
import kotlinx.android.synthetic.main.website_list_layout.*
import java.net.URLEncoder

class WebsiteListActivity : BaseActivity() {

    private var mAdapter: WebsiteListAdapter? = null

    private var mBookName = ""

    private var mWebId = 0

    /**
     * Holds "book", "comic" or "video", which selects the rule set and the numeric type used in
     * database queries.
     */
    private var mType = ""

    var hyperspaceJumpAnimation: Animation? = null

    /**
     * Assigned afresh on each initData call, which runs in onCreate, so it is set before any click
     * or network callback reads it.
     */
    lateinit var mListWebSite: MutableList<WebSiteBean>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.website_list_layout)
        // Together with the layout-fullscreen flags set at the end of initView, this lets the
        // content draw under the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        initView()
        initData()
    }

    override fun getStateView(): View? {
        return null
    }

    override fun click(v: View?, arg: Int) {
        // place_view closes the screen, while no_message runs the whole load again.
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.place_view -> {
                finish()
            }
            com.sjm.xiaodethird.R.id.no_message -> {
                initData()
            }
        }
    }

    private fun initView() {
        // The bookName extra must be present, or the !! throws here during onCreate.
        mBookName = intent.getStringExtra("bookName")!!
        mWebId = intent.getIntExtra("web_id", 0)
        // If the type extra is missing, the template turns it into the text "null", not an empty
        // string, so only an empty string passes the check below.
        mType = "${intent.getStringExtra("type")}"

        if (mWebId == 0 || mType == "") {
            GetDialog.commonConfirmPop(mActivity, "站源信息", "站源获取异常，请刷新重试！", object : GetDialog.OnClick {
                override fun click(pos: Int) {
                    // Any button other than position 0 closes the screen. Position 0 leaves it
                    // open with whatever the load below finds.
                    if (pos != 0) {
                        finish()
                    }
                }
            })
        }

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_layout.layoutManager = layoutManager
        recycler_layout.addItemDecoration(
            LinearLayoutDecoration(
                QUtils.dip2px(this, 5f),
                false
            )
        )

        mAdapter = WebsiteListAdapter(this, arrayListOf(), onItemClick)
        mAdapter!!.setShowType(2)
        mAdapter!!.setShowUrl(mWebId, mBookName)
        recycler_layout.adapter = mAdapter

        place_view.setOnClickListener(MyClick())
        no_message.setOnClickListener(MyClick())

        hyperspaceJumpAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.loading_animation)
        iv_load.startAnimation(hyperspaceJumpAnimation)

        val decorView = window.decorView
        val option =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = option
    }


    private fun initData() {
        // Reset on every call, including a retry from no_message, so entries from an earlier load
        // are not kept, in the list, the adapter or the loader count.
        mListWebSite = arrayListOf()
        mAdapter!!.list!!.clear()
        mAdapter!!.notifyDataSetChanged()
        update_index = 0

        var type = 0
        // Maps the type text to the number stored with saved records, for example "comic" gives 2.
        // Any other text gives 0.
        when (mType) {
            "book" -> type = 1
            "comic" -> type = 2
            "video" -> type = 3
        }

        // The rules for this type drive both the local lookup here and the network search in
        // getWebData. The !! throws if no rule list comes back.
        val lists = CatchUtils.getAllRule(mType)!!
        lists.forEach {
            // A rule's saved records are shown only when selectWebsite returns nonzero for its
            // URL. getWebData applies the same gate.
            val init: Int = SqlDataUtils.selectWebsite(it.url)
            if (init != 0) {
                val webList: List<BookBean> =
                    SqlDataUtils.selectSourceListByName(mBookName, it.id, type)
                if (webList.isNotEmpty()) {
                    no_message.visibility = View.GONE
                    webList.forEach { item ->
                        if (item.name == mBookName) {
                            val websiteBean = WebSiteBean()
                            websiteBean.web_source = item.book_source
                            websiteBean.web_name = item.name
                            websiteBean.webId = item.web_id
                            websiteBean.web_url = it.url
                            websiteBean.newest_chapter = item.new_chapter
                            websiteBean.web_score = it.star
                            // Adding through post queues each row on the UI thread. The rows
                            // appear in query order, after initData has returned.
                            recycler_layout.post {
                                mListWebSite.add(websiteBean)
                                mAdapter!!.setList(websiteBean)
                            }
                        }
                    }
                }
            }
        }

        // This catch only covers starting the thread. Errors inside the thread are handled per
        // rule inside getWebData.
        try {
            getWebData(lists)
        } catch (e: Exception) {
            Logger.e("websiteListActivity", "获取网络异常")
        }
    }

    /**
     * Counts the results merged from the network during the current load. initData resets it to 0.
     */
    var update_index = 0
    fun getWebData(list: List<WebsiteRuleBean>) {
        // All rules are searched one after another on a single plain thread. Each UI change is
        // handed back through runOnUiThread.
        Thread(Runnable {
            list.forEachIndexed { index, it ->
                if (it.init != 0) {
                    if (SqlDataUtils.selectWebsite(it.url) != 0) {
                        var queryName = mBookName
                        // Only a charset of exactly "gbk" gets GBK URL-encoding. For any other
                        // charset the name goes into the query as it stands.
                        if (it.charset == "gbk") {
                            queryName = URLEncoder.encode(mBookName, "GBK")
                        }
                        // Joins the site URL, search path and parameter text, with every %t
                        // replaced by the name. For example, a parameter of "q=%t" becomes "q="
                        // followed by the name.
                        val webUrl =
                            "${it.url}${it.search_uri}?${it.search_parameter.replace("%t", queryName)}"
                        Logger.i("websiteListActivity", "请求网址：$webUrl")
                        try {
                            val doc: org.jsoup.nodes.Document = WebDataUtils.setHttpHeader(
                                webUrl, it.header!!,
                                it.list_rules
                            )
                            val result = doc.select(it.list_rules)
                            for (element in result) {
                                // An empty href means the row has no link, so it is skipped.
                                val contentUrl = element.select(it.title_url_rule).attr("href")
                                if (contentUrl != "") {
                                    // A link that already contains the site URL is used as it is.
                                    // Otherwise the site URL is put in front of it, so "/book/1"
                                    // becomes the site URL followed by "/book/1".
                                    val fullContentUrl = if (contentUrl.contains(it.url)) {
                                        contentUrl
                                    } else {
                                        it.url + contentUrl
                                    }
                                    // Each search hit costs a second request, for its detail page.
                                    // The title read from that page decides the match, not the
                                    // title on the search list.
                                    val doc: org.jsoup.nodes.Document =
                                        WebDataUtils.setHttpHeader(
                                            fullContentUrl,
                                            it.header!!, it.title_rule
                                        )
                                    val bookName =
                                        WebDataUtils.getContentByRule(doc, it.title_rule, 1)
                                    // Only an exact title match is kept. Other hits are fetched
                                    // and then dropped.
                                    if (bookName == mBookName) {
                                        val websiteBean = WebSiteBean()
                                        websiteBean.web_source = it.name
                                        websiteBean.web_name = bookName
                                        websiteBean.webId = it.id
                                        websiteBean.web_url = it.url
                                        websiteBean.newest_chapter =
                                            WebDataUtils.getContentByRule(doc, it.new_chapter_rule)
                                        // If there is no newest-chapter text, the last chapter in
                                        // the chapter list is used instead. An empty chapter list
                                        // throws here, and the catch below then skips that rule's
                                        // remaining hits.
                                        if (websiteBean.newest_chapter == "") {
                                            val chapterList =
                                                doc.select(it.chapter_list_rule)
                                            websiteBean.newest_chapter =
                                                chapterList[chapterList.size - 1].select(
                                                    it.chapter_url_rule
                                                ).text()
                                        }
                                        // The content rule only decides whether to fill this
                                        // field. The value itself comes from the title link rule
                                        // applied to the detail page, and the click handler
                                        // appends it to web_url.
                                        if (it.content_url_rule != "") {
                                            websiteBean.web_add_url =
                                                doc.select(it.title_url_rule).attr("href")
                                        } else {
                                            websiteBean.web_add_url = ""
                                        }

                                        websiteBean.web_score = it.star

                                        runOnUiThread {
                                            val listWebSite: List<WebSiteBean> =
                                                mAdapter!!.list!!
                                            // The duplicate check looks at webId in the adapter's
                                            // list, which also holds the locally loaded rows.
                                            var isNotListed = true
                                            listWebSite.forEach { item ->
                                                if (item.webId == websiteBean.webId) {
                                                    isNotListed = false
                                                }
                                            }
                                            // A new site is appended (flag -1). A site already
                                            // listed, for example from the local database, is
                                            // replaced in mListWebSite and updated in the adapter
                                            // (flag 1), so the two lists keep the same positions.
                                            if (isNotListed) {
                                                mListWebSite.add(websiteBean)
                                                mAdapter!!.setList(websiteBean, -1)
                                            } else {
                                                mListWebSite.replaceAll { w -> if (w.webId == websiteBean.webId) websiteBean else w }
                                                mAdapter!!.setList(websiteBean, 1)
                                            }

                                            val editModel = BookBean()
                                            editModel.web_id = it.id
                                            editModel.book_source = it.name
                                            editModel.name = mBookName

                                            // Here "video" is not mapped, so video results are
                                            // saved with type 0, unlike the mapping in initData.
                                            var type = 0
                                            when (mType) {
                                                "book" -> type = 1
                                                "comic" -> type = 2
                                            }

                                            editModel.book_read_type = type
                                            editModel.new_chapter = websiteBean.newest_chapter

                                            // Each network match is saved as a search record,
                                            // which becomes a local row the next time this screen
                                            // loads.
                                            SqlDataUtils.addSearchRecord(editModel, mBookName)
                                            tv_hint.text = "站源列表(${mAdapter!!.list!!.size})"

                                            if (mListWebSite.size > 0) {
                                                no_message.visibility = View.GONE
                                            }

                                            update_index++
                                            Logger.i(
                                                "websiteListActivity",
                                                "当前数量：$update_index  总数量：${mListWebSite.size}"
                                            )
                                            // The counter is compared with the number of listed
                                            // entries minus one, not with the number of rules.
                                            if (update_index == mListWebSite.size - 1) {
                                                iv_load.clearAnimation()
                                                iv_load.visibility = View.GONE
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {

                            // An error in one rule, including a null header, ends only that rule.
                            // The loop goes on to the next rule.
                            Logger.i("websiteListActivity", "获取站源信息异常$e")
                        }
                        // The indicator is hidden when the last rule's index is reached. It does
                        // not wait for earlier merges, but they were queued first from this same
                        // thread, so they have already run.
                        runOnUiThread {
                            if (index == list.size - 1) {
                                iv_load.clearAnimation()
                                iv_load.visibility = View.GONE
                            }
                        }
                    }else{
                        // The loading indicator is handled the same way for rules whose site check
                        // failed, so the last index always clears it.
                        runOnUiThread {
                            if (index == list.size - 1) {
                                iv_load.clearAnimation()
                                iv_load.visibility = View.GONE
                            }
                        }
                    }
                }else{
                    // The same applies to rules skipped because init is 0.
                    runOnUiThread {
                        if (index == list.size - 1) {
                            iv_load.clearAnimation()
                            iv_load.visibility = View.GONE
                        }
                    }
                }


            }
        }).start()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish, this applies the chapter animations to the closing of this
        // screen.
        overridePendingTransition(R.anim.chapter_in, R.anim.chapter_out)
    }

    /**
     * position indexes mListWebSite, which holds the same rows as the adapter, local and live. An
     * out-of-range position is caught and only logged.
     */
    var onItemClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            try {
                Logger.i("website_result", "${mListWebSite[position]}")

                // The cached book with this name is deleted before the result is built. If the
                // lookup or delete throws, no result is set and the screen stays open.
                val mCacheBook = SqlDataUtils.selectCacheByName(mBookName)
                SqlDataUtils.deleteCacheBook(mCacheBook.id.toInt())

                val intent = Intent()
                // The caller receives the site id and a URL made of the site URL plus the optional
                // added path, with no separator between them.
                intent.putExtra("web_id", mListWebSite[position].webId)
                intent.putExtra(
                    "web_url",
                    "${mListWebSite[position].web_url}${mListWebSite[position].web_add_url}"
                )
                setResult(Activity.RESULT_OK, intent)
                finish()
            } catch (e: java.lang.Exception) {
                Logger.i("websiteListActivity", "点击异常")
            }
        }
    }

}
