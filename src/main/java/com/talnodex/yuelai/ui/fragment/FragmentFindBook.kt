/*
 * Shows a pager of book-source pages loaded from the server, with a radio-button strip and a
 * gender switch kept in step with it. initData requests the site list, and for each site adds a
 * radio button, a FragmentFindCommonSource child and a false switch state before attaching the
 * adapter and page listener. Checking a radio button moves the pager. Selecting a page checks the
 * matching button, records selected_index and shows or hides the switch depending on the site's
 * female_url. Toggling the switch saves its state for the current page and broadcasts the site
 * name with that state.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.kyleduo.switchbutton.SwitchButton
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.adapter.FindBookFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.ViewUtils

import java.util.ArrayList

//书城
class FragmentFindBook : BaseFragment() {
    /**
     * Kept in the same order as mList, so index i in both refers to the same site and the same
     * pager page.
     */
    private val childListFragment = ArrayList<BaseFragment>()
    private val mList = ArrayList<WebSiteBean>()


    /**
     * Switch state per page index; initData sets every site to false, so the !! lookups in
     * onPageSelected find a value once data has loaded.
     */
    private var mWebState = mutableMapOf<Int, Boolean>()
    override fun dealMessage(msg: Message) {
        when (msg.what) {
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_find_book
    }

    override fun initView(rootView: View) {

        println("书架.....initView......")

//        挑选男女生
        rootView.findViewById<SwitchButton>(R.id.sw_change).setOnCheckedChangeListener { buttonView, isChecked ->
            changeGirlMan(isChecked)
            // Saved under the page now shown, so returning to that page restores it in
            // onPageSelected.
            mWebState[selected_index] = isChecked
            // Before any site has loaded there is no site to tell.
            if (mList.isEmpty()) return@setOnCheckedChangeListener
            // For example, toggling on while page 1 is shown sends mList[1].web_name with
            // isChecked true.
            var intent = Intent("com.find.book")
            intent.putExtra("name", mList[selected_index].web_name)
            intent.putExtra("isChecked", isChecked)
            mActivity!!.sendBroadcast(intent)
        }


        // The checked button's tag is read as an Int and used as the pager index.
        rootView.findViewById<RadioGroup>(R.id.rg_source_view).setOnCheckedChangeListener { group, checkedId ->
            val radioButton = mActivity!!.findViewById<RadioButton>(group.checkedRadioButtonId)
            rootView.findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(radioButton.tag as Int)
        }
    }

    override fun initData() {
        println("搜索站源.....initData......")
        RClient.getImpl(mActivity!!).getBookWeb(mutableMapOf(), object : ResponseCallBack<BaseBean<WebSiteBean>> {
            override fun success(resultBean: BaseBean<WebSiteBean>?) {
                Logger.i("fragmentCity", "请求成功！" + resultBean!!.list)
                // Sites are added before the loop, so their indexes line up with the buttons and
                // fragments created below.
                mList.addAll(resultBean.list!!)
                for (i in 0 until resultBean.list!!.size) {
                    val bean = resultBean.list!![i]
                    mWebState[i] = false
                    ViewUtils.addButtonView(rootView!!.findViewById(R.id.rg_source_view), i, bean.web_name, 2)
                    // Checks the first button so that a source is selected as soon as the list
                    // arrives.
                    if (i == 0) view!!.findViewById<RadioGroup>(R.id.rg_source_view).check(view!!.findViewById<RadioGroup>(R.id.rg_source_view).getChildAt(0).id)
                    childListFragment.add(FragmentFindCommonSource(bean, "book"))
                }
                Logger.i("findBook",mWebState.toString())

//                不是空的就加载site子fragment
                if (childListFragment.size > 0) {
                    rootView!!.findViewById<ViewPager>(R.id.vp_pager).adapter = FindBookFragmentAdapter(childFragmentManager, childListFragment)
                    rootView!!.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
                }
            }

            override fun fail(msg: String?) {
                Logger.i("fragmentCity", msg)
            }
        })
    }

    /**
     * Moves the pager to the page given by arg.
     */
    override fun click(v: View?, arg: Int) {
        rootView!!.findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(arg)
    }

    /**
     * Exactly one label is visible: the girl label when isGirl is true, the man label otherwise.
     */
    fun changeGirlMan(isGirl: Boolean) {
        if (isGirl) {
            view!!.findViewById<TextView>(R.id.sw_select_man).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.sw_select_girl).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.sw_select_man).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.sw_select_girl).visibility = View.GONE
        }
    }

    /**
     * Index of the last selected page; it starts at 0 and is read by the switch listener.
     */
    private var selected_index = 0
    fun pagerChange(): ViewPager.OnPageChangeListener {

        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            /**
             * Keeps the radio strip in step when the user swipes between pages.
             */
            override fun onPageSelected(position: Int) {
                rootView!!.findViewById<RadioGroup>(R.id.rg_source_view).check(rootView!!.findViewById<RadioGroup>(R.id.rg_source_view).getChildAt(position).id)
                selected_index = position
                // A site whose female_url is empty has no gender choice, so the switch and both
                // labels are hidden.
                if (mList[position].female_url == "") {
                    view!!.findViewById<SwitchButton>(R.id.sw_change).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.sw_select_girl).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.sw_select_man).visibility = View.GONE
                } else {
                    view!!.findViewById<SwitchButton>(R.id.sw_change).visibility = View.VISIBLE
                    // Restores both the labels and the switch from this page's saved state.
                    changeGirlMan(mWebState[position]!!)
                    rootView!!.findViewById<SwitchButton>(R.id.sw_change).setChecked(mWebState[position]!!)
                }
            }
        }
    }
}
