/*
 * Builds a comic-source browser. initData fetches a list of WebSiteBean sources and, for each one,
 * adds a radio button and a FragmentFindCommonSource child. Those children back a ViewPager. The
 * radio group and the pager drive each other: checking a button moves the pager to the button's
 * tag, and selecting a page checks the matching button and records selected_index. mWebState keeps
 * the gender switch state for each source index, so a page gets its state back when revisited, and
 * toggling the switch broadcasts the source name with that state.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.RadioButton
import androidx.viewpager.widget.ViewPager
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.MessageEvent
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.adapter.FindBookFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.ViewUtils
import kotlinx.android.synthetic.main.fragment_find_comic.*
import kotlinx.android.synthetic.main.fragment_find_comic.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

class FragmentFindComic : BaseFragment() {

    private val childListFragment: ArrayList<BaseFragment> = ArrayList()
    private val mList: ArrayList<WebSiteBean> = ArrayList()
    /**
     * Keyed by position in mList. initData seeds every index with false, and onPageSelected
     * unwraps with !!, so lookups depend on that seeding.
     */
    private var mWebState : MutableMap<Int,Boolean> = mutableMapOf()
    private var selected_index = 0

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {

        }
    }

    override fun dealMessage(msg: Message) {
        when (msg.what) {

        }
    }

    override fun initView(rootView: View) {
        println("漫画书架.....initView......")

        //切换男生女生
        rootView.sw_change.setOnCheckedChangeListener { _, isChecked ->
            changeGirlMan(isChecked)
            // Stored under the current page index so onPageSelected can restore it later.
            mWebState[selected_index] = isChecked
            // Before the fetch fills mList, indexing it would throw, so until then only the views
            // change and no broadcast is sent.
            if (mList.isNotEmpty()) {
                val intent = Intent("com.find.book")
                intent.putExtra("name", mList[selected_index].web_name)
                intent.putExtra("isChecked", isChecked)
                mActivity!!.sendBroadcast(intent)
            }
        }
        //选择分类
        rootView.rg_source_view.setOnCheckedChangeListener { group, i ->
            val rb = mActivity!!.findViewById<RadioButton>(group!!.checkedRadioButtonId)
            // The pager jumps to the page held in the button's tag, which in turn fires
            // onPageSelected.
            rootView.vp_pager.currentItem = rb.tag as Int
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers onMessageEvent, and onDestroy unregisters it to match.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun getLayout(): Int {
        return R.layout.fragment_find_comic
    }

    override fun initData() {
        println("书架.....initData......")
        val params = mutableMapOf<String, Any>()
        RClient.getImpl(mActivity!!).getComicWeb(params, object : ResponseCallBack<BaseBean<WebSiteBean>> {
            override fun success(resultBean: BaseBean<WebSiteBean>?) {
                Logger.i("fragmentCity", "请求成功！" + resultBean!!.list)
                // Appends rather than replaces. mList, mWebState and childListFragment share
                // indices only because the loop below fills all of them together.
                mList.addAll(resultBean.list!!)

                (0 until resultBean.list!!.size).forEach { index ->
                    val bean = resultBean.list!![index]
                    mWebState[index] = false
                    ViewUtils.addButtonView(rootView!!.rg_source_view, index, bean.web_name, 2)
                    if (index == 0) {
                        // Checks the first button once it exists, so the first source starts out
                        // selected.
                        rootView!!.rg_source_view.check(rootView!!.rg_source_view.getChildAt(0).id)
                    }
                    childListFragment.add(FragmentFindCommonSource(bean, "comic"))
                }
                // selected_index is still 0 here, so this tests the first source. An empty
                // female_url means there is no gender choice, so all three switch views are
                // hidden.
                if(mList.isNotEmpty() && mList[selected_index].female_url=="") {
                    rootView!!.sw_change.visibility=View.GONE
                    rootView!!.sw_select_girl.visibility=View.GONE
                    rootView!!.sw_select_man.visibility=View.GONE
                }

                // With an empty list the pager never gets an adapter or a page listener.
                if (childListFragment.size > 0) {
                    rootView!!.vp_pager.adapter = FindBookFragmentAdapter(childFragmentManager, childListFragment)
                    rootView!!.vp_pager.setOnPageChangeListener(pagerChange())
                }
            }

            override fun fail(msg: String?) {
                Logger.i("fragmentCity", msg)
            }
        }
        )
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent?) {
        when (event?.code) {
            // Code 5002 only logs, and other codes are ignored.
            5002 -> {
                Logger.i("22222", "requestInteractionAd")
            }
        }
    }


    /**
     * 选择男生女生
     */
    fun changeGirlMan(isChecked: Boolean) {
        // Checked shows the girl view, unchecked shows the man view.
        if (isChecked) {
            sw_select_man.visibility = View.GONE
            sw_select_girl.visibility = View.VISIBLE
        } else {
            sw_select_man.visibility = View.VISIBLE
            sw_select_girl.visibility = View.GONE
        }
    }


    /**
     * 页面选择监听
     */
    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Keeps the radio group in step with swipes. The check callback then sets
                // currentItem to this same page.
                rootView!!.rg_source_view.check(rootView!!.rg_source_view.getChildAt(position).id)
                selected_index = position
                // Sources without a female_url hide the switch. Pages that have one restore their
                // saved state.
                if(mList[position].female_url=="") {
                    sw_change.visibility=View.GONE
                    sw_select_girl.visibility=View.GONE
                    sw_select_man.visibility=View.GONE
                }else{
                    sw_change.visibility=View.VISIBLE
                    changeGirlMan(mWebState[position]!!)
                    // If this value differs from the switch's current state, the switch listener
                    // fires, writes the same value back and sends the broadcast again.
                    rootView!!.sw_change.isChecked= mWebState[position]!!;
                }

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
    }


}
