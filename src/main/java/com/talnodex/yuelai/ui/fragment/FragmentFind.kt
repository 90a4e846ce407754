/*
 * Builds the discovery screen: a radio group of category tabs, one per module enabled in
 * QUtils.mModuleSwitch, each paired with a child fragment stacked in the find_fragment container.
 * initView creates buttons and children in the same order, addFragment adds every child hidden,
 * and a posted runnable checks the saved tab so the group listener shows one child through
 * showFragment. Each tab change saves the tab's tag through CatchUtils and, for tags 1 and 2,
 * posts an EventBus message. The two header icons open website management or web search, passing a
 * type string taken from the checked tab's tag.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.MessageEvent
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.activity.WebsiteManageActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ViewUtils
import com.talnodex.yuelai.utils.WebDataUtils

import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class FragmentFind : BaseFragment() {
    /**
     * Holds the tag of the checked tab (0 to 3, matching the book, comic, video and voice labels),
     * not its position in the group.
     */
    private  var index_view:Int=0
    /**
     * Filled only for enabled modules, in button order. For example, with only comic and vod
     * enabled, the tag-2 button is child 1 and childListFragment[1] is FragmentFindVideo.
     */
    private val childListFragment = ArrayList<BaseFragment>()
    val okHttpClient = OkHttpClient()
    /**
     * A single builder shared across calls, so each url() call replaces the URL set by the
     * previous request.
     */
    val requestBuilder = Request.Builder()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Blocks until the response arrives, so it must run off the main thread, then parses the body
     * text as an HTML document. A null body throws through the non-null assertion.
     */
    private fun setHttpHeader(url: String):Document{
        val request = requestBuilder.url(url).build()
        val response = okHttpClient.newCall(request).execute()

        val doc = Jsoup.parse(response.body!!.string())
        response.body!!.close()
        return doc
    }
    override fun addHandler(): String = "city"
    override fun initData() {
        // Sends message 3001 only when a handler is registered under "city_book"; otherwise
        // initData does nothing.
        if (QUtils.handlers["city_book"] != null) {
            QUtils.handlers["city_book"]!!.sendEmptyMessage(3001)
        }
    }
    override fun getLayout(): Int {
        return R.layout.fragment_menu_find
    }
    override fun initView(rootView: View) {
        super.initView(rootView)
        rootView.findViewById<ImageView>(R.id.website_manage).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.iv_search).setOnClickListener(MyClick())
        // Returning here skips tab creation, addFragment and the posted selection, so no child
        // fragment is added or shown.
        if (QUtils.mModuleSwitch == null) {
            return
        }
        val rg = rootView.findViewById<RadioGroup>(R.id.rg_class_view)
        if (QUtils.mModuleSwitch!!.book == 1) {
            ViewUtils.addButtonView(rg, 0, "小说")
            childListFragment.add(FragmentFindBook())
        }
        if (QUtils.mModuleSwitch!!.comic == 1) {
            ViewUtils.addButtonView(rg, 1, "漫画")
            childListFragment.add(FragmentFindComic())
        }
        if (QUtils.mModuleSwitch!!.vod == 1) {
            ViewUtils.addButtonView(rg, 2, "动漫")
            childListFragment.add(FragmentFindVideo())
        }
        if (QUtils.mModuleSwitch!!.music == 1) {
            ViewUtils.addButtonView(rg, 3, "听书")
            childListFragment.add(FragmentFindVoice())
        }
        rg.setOnCheckedChangeListener { group, i ->
            for (view in group!!) {
                val rb = view as RadioButton
                if (i == rb.id) {
                    index_view = rb.tag as Int
                    rb.textSize = 18f
                    rb.setTextColor(mActivity!!.getColor(R.color.theme_color))
                } else {
                    rb.textSize = 14f
                    rb.setTextColor(mActivity!!.getColor(R.color.black))
                }
            }
            // Runs after index_view is updated, so the event matches the tab just checked; tags 0
            // and 3 post nothing.
            if (index_view == 2) {
                EventBus.getDefault().post(MessageEvent(5001, ""))
            }
            if (index_view == 1) {
                EventBus.getDefault().post(MessageEvent(5002, ""))
            }
            CatchUtils.setAppParams(index_view)
            // Only enabled modules have a child, so the button's position, not its tag, picks it.
            showFragment(childListFragment[group.indexOfChild(group.findViewById(i))])
        }
        addFragment()
        // Runs after layout, so the buttons added above exist. Checking the saved button fires the
        // listener, which shows its fragment. A saved tag whose module is off falls back to the
        // first button.
        rootView.findViewById<RadioGroup>(R.id.rg_class_view).post {
            index_view = CatchUtils.getAppParams().moduleSite
            val rb = rootView.findViewById<RadioGroup>(R.id.rg_class_view).findViewWithTag<RadioButton>(index_view) ?: rootView.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(0) as RadioButton

            rb.isChecked = true
            rootView.findViewById<RadioGroup>(R.id.rg_class_view).check(rb.id)
        }
    }

    /**
     * Adds all children to the same container and hides them in one transaction, so none is
     * visible until showFragment. It must run before the first showFragment, because show needs a
     * fragment that has already been added.
     */
    fun addFragment() {
        val transaction = childFragmentManager.beginTransaction()
        for (i in childListFragment.indices) {
            transaction.add(R.id.find_fragment, childListFragment[i])
        }
        hideFragment(transaction)
        transaction.commit()
    }

    /**
     * Hides every child and then shows the given one in one transaction, so only that child is
     * visible; a null argument throws.
     */
    fun showFragment(fragment: Fragment?) {
        val transaction = childFragmentManager.beginTransaction()
        hideFragment(transaction)
        transaction.show(fragment!!)
        transaction.commit()
    }

    /**
     * Only queues hide operations on the caller's transaction; the caller commits it.
     */
    private fun hideFragment(transaction: FragmentTransaction) {
        for (i in childListFragment.indices) {
            if (childListFragment[i] != null) {
                transaction.hide(childListFragment[i])
            }
        }
    }

    /**
     * Drops the click when QUtils.isFastClick() returns false. Ids other than the two icons leave
     * intent null, so nothing starts.
     */
    override fun click(v: View?, arg: Int) {
        if (!QUtils.isFastClick()) {
            return
        }
        var intent: Intent? = null
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.website_manage -> intent = Intent(mActivity, WebsiteManageActivity::class.java)
            com.sjm.xiaodethird.R.id.iv_search -> {
                intent = Intent(mActivity, WebSearchActivity::class.java)
                intent.putExtra("name","")
            }
        }
        // Debug scraping thread; it is created but never started
        Thread {
            val doc = WebDataUtils.setHttpHeader("https://www.meiju11.com/Meiju/M1154.html", LinkedHashMap())
            Logger.i("fragmentFind","请求返回"+doc)
            // 名字
            val name = WebDataUtils.getContentByRule(doc, "div[class=head] > h3")
            //作者
            val writer = WebDataUtils.getContentByRule(doc, "dd[class=clearfix] > ul > li:nth-child(2)")
            //分类
            val leibie = WebDataUtils.getContentByRule(doc, "dd[class=clearfix] > ul > li:nth-child(4)")
            //章节列表
            val juji = WebDataUtils.getContentByRule(doc, "div[id=playlist1] > ul > li")
            //状态
            val state = WebDataUtils.getContentByRule(doc, "dd[class=clearfix] > ul > li:nth-child(7)")
            //详情
            val desc = WebDataUtils.getContentByRule(doc, "div[class=plot]")
            val zhuyan = WebDataUtils.getContentByRule(doc, "dd[class=clearfix] > ul > li:nth-child(1) > a")
            val p = doc.select(
                "dl[class=content] > dt > a")
            val l = p.attr("style")
            Logger.i("fragmentFindBy 名字", name.toString())
            //作者
            Logger.i("fragmentFindBy 作者", writer.toString())
            //分类
            Logger.i("fragmentFindBy 分类", leibie.toString())
            //章节列表
            Logger.i("fragmentFindBy 章节列表", juji.toString())
            //状态
            Logger.i("fragmentFindBy 状态", state.toString())
            //图片地址
            Logger.i("fragmentFindBy 图片地址", l.toString())
            //详情
            Logger.i("fragmentFindBy 详情", desc.toString())
            //主演
            Logger.i("fragmentFindBy 主演", zhuyan.toString())

        }

        // Reads the checked button through the activity and maps its tag to a type string; for
        // example, tag 1 gives "comic", and any other tag leaves it empty. Nothing starts while no
        // button is checked.
        if (intent != null && rootView != null && mActivity != null) {
            val rb = mActivity!!
                .findViewById<RadioButton>(rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).checkedRadioButtonId)
            if (rb != null) {
                var type = ""
                when (rb.tag) {
                    0 -> type = "book"
                    1 -> type = "comic"
                    2 -> type = "video"
                    3 -> type = "voice"
                }
                intent.putExtra("type", type)
                startActivity(intent)
            }
        }
    }

}
