/*
 * Shows the site rules of one type, named by the intent extra "type", and refreshes them from the
 * server on pull-to-refresh. onCreate builds the views and a loading dialog, then initData fills
 * the adapter from CatchUtils.getAllRule(mType), turning each rule into a WebSiteBean. A refresh
 * goes through getRefreshData, which picks getBookRuleData or getComicRuleData by mType. On
 * success the fetched rules are cached, each site is passed to SqlDataUtils.addWebsite, and
 * initData rebuilds the list from the cache. A clicked position is used as an index into
 * mListWebSite.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.other.LinearLayoutDecoration
import com.talnodex.yuelai.ui.adapter.WebsiteListAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.LoadDialogFragment
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils

class WebsiteManageActivity : BaseActivity() {

    /**
     * Full-screen LoadDialogFragment shown by initView while the first load runs; initData
     * dismisses it once the list is filled.
     */
    private var loadDialog: DialogFragment? = null

    lateinit var mListWebSite: MutableList<WebSiteBean>//站源列表
    private var mAdapter: WebsiteListAdapter? = null//站源adapter
    /**
     * Taken from the intent in initView. If the extra is absent, Kotlin's toString() on a null
     * String gives "null", so getRefreshData matches neither branch.
     */
    private var mType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_reccycler)
        initView()
        initData()
    }

    /**
     * Only the top_back id is handled, and it finishes the activity; v must be non-null or the !!
     * throws.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.top_back -> finish()
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    private fun initView() {
        val contxt = this
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(R.id.top_title).apply {
            text = "站源管理"
        }
        findViewById<View>(R.id.top_menu_view).apply {
            visibility = View.VISIBLE
        }
        findViewById<ConstraintLayout>(R.id.root_layout).apply {
            setBackgroundColor(getColor(R.color.color_f4))
        }

        mType = intent.getStringExtra("type").toString()

        // Drops any dialog the field still holds before replacing it, so only one loading dialog
        // is referenced.
        loadDialog?.dismiss()
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.Dialog_FullScreen
        )
        loadDialog!!.show(supportFragmentManager, "")


        val linearLayoutManager = LinearLayoutManager(contxt)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)

        findViewById<SCRecyclerView>(R.id.recyclerview).apply {
            setLoadingListener(loadingListener)
            // The whole list arrives in one response, so load-more is turned off; onLoadMore still
            // routes to a full refresh.
            setLoadingMoreEnabled(false)
            layoutManager = linearLayoutManager
            // The 20dp spacing is converted to pixels for the current screen density.
            addItemDecoration(LinearLayoutDecoration(QUtils.dip2px(contxt, 20f), true))
        }

        // The adapter starts with no list; initData hands it items through setList.
        mAdapter = WebsiteListAdapter(contxt, null, onItemClick)
        mAdapter!!.setShowType(1)
        findViewById<SCRecyclerView>(R.id.recyclerview).apply {
            adapter = mAdapter
        }
    }

    private fun initData() {
        // Assigned before the early return, so onItemClick never reads an uninitialized lateinit
        // list. It and the adapter start empty on every call, so a refresh rebuilds the list.
        mListWebSite = ArrayList<WebSiteBean>()
        mAdapter!!.list?.clear()
        mAdapter!!.notifyDataSetChanged()
        // With no rules cached or stored the list is empty, and so is the adapter.
        val list = CatchUtils.getAllRule(mType) ?: return
        for (i in list.indices) {
            val webSite = WebSiteBean()
            // Rule ids are widened to Long to fit WebSiteBean.id.
            webSite.id = list[i].id.toLong()
            webSite.web_name = list[i].name
            webSite.web_url = list[i].url
            webSite.web_state = list[i].init
            webSite.web_score = list[i].star
            // Items are kept in mListWebSite, in the adapter's order, and handed to the adapter one
            // at a time as they are converted.
            mListWebSite.add(webSite)
            mAdapter!!.setList(webSite)
        }

        // Stops both list indicators and closes the dialog; this is only reached when the cache
        // returned rules.
        findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
        findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
        loadDialog?.dismiss()
    }

    private val loadingListener: SCRecyclerView.LoadingListener =
        object : SCRecyclerView.LoadingListener {
            override fun onRefresh() {
                getRefreshData()
            }

            override fun onLoadMore() {
                getRefreshData()
            }
        }


    /**
     * Dispatches on mType; any value other than "book" or "comic" starts no request.
     */
    fun getRefreshData() {
        if (mType == "book")
            getBookRuleData()
        else if (mType == "comic")
            getComicRuleData()
    }

    fun getBookRuleData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        // An empty ordered map is sent as the request parameters.
        RClient.getImpl(mActivity).getWebRule(map, object :
            ResponseCallBack<BaseBean<WebsiteRuleBean>> {
            override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                // The fetched rules are cached under "book" first, then each site is written to
                // SQL and the list is rebuilt from the cache; a null body or list throws here.
                CatchUtils.setAppRule("book", resultBean!!.list!!)
                for (bean in resultBean.list!!) {
                    val webSite = WebSiteBean()
                    webSite.id = bean.id.toLong()
                    webSite.web_name = bean.name
                    webSite.web_url = bean.url
                    webSite.web_state = bean.init
                    webSite.web_score = bean.star
                    SqlDataUtils.addWebsite(webSite)
                }
                // Rebuilds the list from CatchUtils.getAllRule(mType), so the rows show what the
                // cache holds after setAppRule.
                initData()

                // Repeated here because initData returns before its own completion calls when the
                // cache yields no rules.
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }

            // On failure the current list is left as it is, and only the refresh and load-more
            // indicators are stopped.
            override fun fail(msg: String?) {
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }
        })
    }

    /**
     * Same flow as getBookRuleData, but it calls getComicRule and caches the result under "comic".
     */
    fun getComicRuleData() {
        val map: MutableMap<String, Any> = LinkedHashMap()
        RClient.getImpl(mActivity!!).getComicRule(map, object :
            ResponseCallBack<BaseBean<WebsiteRuleBean>> {
            override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                CatchUtils.setAppRule("comic", resultBean!!.list!!)
                for (bean in resultBean.list!!) {
                    val webSite = WebSiteBean()
                    webSite.id = bean.id.toLong()
                    webSite.web_name = bean.name
                    webSite.web_url = bean.url
                    webSite.web_state = bean.init
                    webSite.web_score = bean.star
                    SqlDataUtils.addWebsite(webSite)
                }
                initData()

                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }

            override fun fail(msg: String?) {
                findViewById<SCRecyclerView>(R.id.recyclerview).loadMoreComplete()
                findViewById<SCRecyclerView>(R.id.recyclerview).refreshComplete()
            }
        })
    }

    /**
     * Logs the clicked site under the tag "website_result"; this relies on position matching
     * mListWebSite's order.
     */
    var onItemClick: OnRecyclerViewClickListener = object : OnRecyclerViewClickListener {
        override fun click(position: Int) {
            Logger.i("website_result",mListWebSite[position].toString())
        }
    }
}
