/*
 * Fetches a list of sources from the server and builds one radio button and one
 * FragmentFindCommonSource page for each entry. The radio group and the ViewPager keep each other
 * in step. A switch with two labels, sw_select_man and sw_select_girl, holds one on/off state per
 * source in mWebState. Toggling it sends a "com.find.book" broadcast with that source's web_name
 * and the new state. The switch and both labels are hidden for any source whose female_url is
 * empty.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.CompoundButton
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

class FragmentFindVoice : BaseFragment() {
    /**
     * Pages in the same order as mList and the radio buttons, so one position indexes all three.
     */
    private var childListFragment = ArrayList<BaseFragment>()
    private var mList=ArrayList<WebSiteBean>()
    /**
     * Position of the source now shown; the switch listener and onPageSelected use it to read
     * mList and mWebState.
     */
    private var selected_index=0;
    /**
     * Every loaded position starts at false here, so the !! lookups in onPageSelected find an
     * entry for each page.
     */
    private  var mWebState= mutableMapOf<Int, Boolean>()
    /**
     * No view ids are handled, so any click falls through.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_find_voice
    }

    override fun initData() {
        println("书架.....initData......")
        val param = mutableMapOf<String, Any>()
        // The parameter map is empty, and the views are built only later, inside the async
        // callback.
        RClient.getImpl(mActivity!!).getComicWeb(param,
            object : ResponseCallBack<BaseBean<WebSiteBean>> {
                override fun success(resultBean: BaseBean<WebSiteBean>?) {
                    Logger.i("fragmentCity", "请求成功！" + resultBean!!.list)
                    // Entries are appended, and the loop below adds to mWebState and
                    // childListFragment at the same indices so all three stay aligned.
                    mList.addAll(resultBean.list!!)
                    for (i in resultBean.list!!.indices){
                        var bean=resultBean.list!![i]
                        mWebState.put(i, false)
                        // Passes the list position i; the radio listener later casts the button's
                        // tag to Int and uses it as the page number, so the two must match.
                        ViewUtils.addButtonView(rootView!!.findViewById(R.id.rg_source_view), i, bean.web_name, 2)
                        if (i == 0) {
                            rootView!!.findViewById<RadioGroup>(R.id.rg_source_view)
                                .check(rootView!!.findViewById<RadioGroup>(R.id.rg_source_view).getChildAt(0).id)
                        }
                        childListFragment.add(FragmentFindCommonSource(bean, "video"))
                    }
                    // selected_index is still 0 here, so this checks the first source; an empty
                    // female_url hides the switch and both labels.
                    if( mList.isNotEmpty() && mList[selected_index].female_url==""){
                        rootView!!.findViewById<SwitchButton>(R.id.sw_change).visibility=View.GONE
                        rootView!!.findViewById<TextView>(R.id.sw_select_girl).visibility=View.GONE
                        rootView!!.findViewById<TextView>(R.id.sw_select_man).visibility=View.GONE
                    }
                    // The adapter is set only when at least one source came back; with an empty
                    // list the pager has no pages.
                    if( childListFragment.size>0){
                        rootView!!.findViewById<ViewPager>(R.id.vp_pager).adapter =FindBookFragmentAdapter(childFragmentManager, childListFragment)
                        rootView!!.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
                    }
                }
                // On failure the message is only logged and no buttons or pages are built.
                override fun fail(msg: String?) {
                    Logger.i("fragmentCity", msg)
                }
            })
    }

    //页面切换监听
    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            /**
             * Keeps the radio group in step with swipes; selected_index must be updated before the
             * switch is restored so the lookups read this page's entry.
             */
            override fun onPageSelected(position: Int) {
                rootView!!.findViewById<RadioGroup>(R.id.rg_source_view).check(rootView!!.findViewById<RadioGroup>(R.id.rg_source_view).getChildAt(position).id)
                selected_index=position
                // For example, if source 2 has an empty female_url, swiping to page 2 hides the
                // switch and labels; swiping back to a source that has one shows the switch again
                // and restores its label from mWebState.
                if(  mList[position].female_url==""){
                    getView()!!.findViewById<SwitchButton>(R.id.sw_change).visibility=View.GONE
                    getView()!!.findViewById<TextView>(R.id.sw_select_girl).visibility=View.GONE
                    getView()!!.findViewById<TextView>(R.id.sw_select_man).visibility=View.GONE
                }else{
                    getView()!!.findViewById<SwitchButton>(R.id.sw_change).visibility=View.VISIBLE
                    //记录了该页面之前的选择
                    changeGirlMan( mWebState[selected_index]!!)
                    // If this value differs from the switch's current state, its change listener
                    // can run and send the broadcast again for this source.
                    rootView!!.findViewById<SwitchButton>(R.id.sw_change).isChecked=mWebState[selected_index]!!
                }
            }
            override fun onPageScrollStateChanged(state: Int) {
            }

        }
    }
    //男女切换映射到对应视图
    fun changeGirlMan(isGirl:Boolean){
        if(isGirl){
            getView()!!.findViewById<TextView>(R.id.sw_select_man).visibility=View.GONE
            getView()!!.findViewById<TextView>(R.id.sw_select_girl).visibility=View.VISIBLE
        }else{
            getView()!!.findViewById<TextView>(R.id.sw_select_man).visibility=View.VISIBLE
            getView()!!.findViewById<TextView>(R.id.sw_select_girl).visibility=View.GONE
        }
    }
    override fun initView(rootView: View) {
        println("漫画书架.....initView......")

        // The state is stored under selected_index, so each source keeps its own choice across
        // page changes.
        rootView.findViewById<SwitchButton>(R.id.sw_change).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                changeGirlMan(isChecked)
                mWebState[selected_index]=isChecked
                val intent = Intent("com.find.book")
                intent.putExtra("name", mList[selected_index].web_name)
                intent.putExtra("isChecked", isChecked)
                mActivity!!.sendBroadcast(intent)

            }
        })
        rootView.findViewById<RadioGroup>(R.id.rg_source_view)
            .setOnCheckedChangeListener(object :
                RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // The button's tag is read as an Int page index and drives the pager.
                    val radio: RadioButton = mActivity!!.findViewById(group?.checkedRadioButtonId!!)
                    val vp_pager = rootView.findViewById<ViewPager>(R.id.vp_pager)
                    vp_pager.setCurrentItem(radio.tag as Int)

                }


            })
    }

    /**
     * No message codes are handled.
     */
    override fun dealMessage(msg: Message) {
        when (msg.what) {
        }
    }
}
