/*
 * Lets the user pick a video site and then one of its categories, showing one child fragment per
 * category in a pager. initData loads the site list into mList and adds one source button per
 * site. Picking a source rebuilds the category buttons, childListFragment and the pager adapter,
 * and picking a category or swiping a page moves the other to match. Each completed choice is
 * announced by sendBroadcastToShow using selected_one_index and selected_two_index, so mList must
 * be filled before any button is checked, which initData does before checking the first source.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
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
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 查影视的界面
 * */
class FragmentFindVideo : BaseFragment() {

    /**
     * Index into mList of the chosen source, read from the checked button's tag.
     */
    private var selected_one_index:Int = 0
    /**
     * Index into the chosen source's type_arr, which is also the pager position.
     */
    private var selected_two_index: Int = 0
    private var mAdapter: FindBookFragmentAdapter?=null
    /**
     * Replaced with a new list rather than cleared each time a source with categories is shown, so
     * an adapter built earlier keeps its own list.
     */
    private var childListFragment:ArrayList<BaseFragment> = ArrayList()
    private val mList = ArrayList<WebSiteBean>()
    override fun getLayout(): Int {
        return R.layout.fragment_find_video
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
        }
    }

    override fun dealMessage(msg: Message) {
        when (msg.what) {

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and released in onDestroy so the bus stops calling onMessageEvent once
        // the fragment is gone.
        EventBus.getDefault().register(this)
    }
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView(rootView: View) {
        rootView.findViewById<RadioGroup>(R.id.rg_source_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, i: Int) {
                var radioButton = mActivity!!.findViewById<RadioButton>(group!!.checkedRadioButtonId)
                // The tag holds the position the button was added at, which matches the source's
                // position in mList.
                selected_one_index = radioButton.tag as Int
                var bean = mList.get(selected_one_index)
                Logger.i("rg_source_view","二级菜单位置："+bean)
                addMenuButton(bean)
                // A fresh adapter is needed because addMenuButton replaced childListFragment; the
                // new pager starts on page 0, so the category index is reset to match before
                // broadcasting.
                rootView.findViewById<ViewPager>(R.id.vp_pager).adapter =  FindBookFragmentAdapter(childFragmentManager,childListFragment)
                rootView.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
                selected_two_index = 0
                sendBroadcastToShow()
            }
        })
        rootView.findViewById<RadioGroup>(R.id.rg_classify_view).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, i: Int) {
                var radioButton = mActivity!!.findViewById<RadioButton>(group!!.checkedRadioButtonId)
                selected_two_index = radioButton.tag as Int
                //切换界面
                rootView.findViewById<ViewPager>(R.id.vp_pager).currentItem =  selected_two_index
                Logger.i("fragmentFindVideo","当前位置："+selected_one_index+" --- "+selected_two_index)
                sendBroadcastToShow()
            }
        })
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent?) {
        // Only code 5001 is handled, and only by logging; other events are ignored.
        if(event?.code==5001){
            Logger.i("11111","requestInteractionAd")
        }
    }

    //发送消息广播
    fun sendBroadcastToShow() {
        var intent = Intent("com.find.video")
        // A source without an entry at selected_two_index (no types at all) sends nothing.
        if (selected_two_index >= mList.get(selected_one_index).type_arr.size) return
        // For example, with source 1 and category 2 chosen, the extras carry the url of
        // mList[1].type_arr[2], index 2 and the whole mList[1] bean.
        intent.putExtra("url",mList.get(selected_one_index).type_arr.get(selected_two_index).url)
        intent.putExtra("index",selected_two_index)
        intent.putExtra("video",mList.get(selected_one_index))
        mActivity!!.sendBroadcast(intent)
    }

    override fun initData() {
        // The request is sent with no parameters.
        var map = LinkedHashMap<String,Any>()
        RClient.getImpl(mActivity!!).getVideoWeb(map, object : ResponseCallBack<BaseBean<WebSiteBean>>{
            override fun success(resultBean: BaseBean<WebSiteBean>?) {
                Logger.i("fragmentCity","请求成功！"+resultBean!!.list)
                // Entries are appended, so mList positions line up with the button indices added
                // below only while mList starts empty.
                mList.addAll(resultBean.list!!)
                var size = resultBean.list!!.size
                for(i in 0 until size){
                    val bean = resultBean.list!![i]
                    ViewUtils.addButtonView(rootView!!.findViewById<RadioGroup>(R.id.rg_source_view),i,bean.web_name,2)
                    if(i==0){
                        // Checking the first button goes through the source listener in initView,
                        // so the first site is selected and broadcast as soon as the list arrives.
                        rootView!!.findViewById<RadioGroup>(R.id.rg_source_view).check(rootView!!.findViewById<RadioGroup>(R.id.rg_source_view).getChildAt(0).id)
                        addMenuButton(bean)
                    }
                }
                // The adapter is set only when the first site has categories; otherwise the pager
                // stays without pages.
                if(childListFragment.size>0){
                    rootView!!.findViewById<ViewPager>(R.id.vp_pager).adapter =  FindBookFragmentAdapter(childFragmentManager,childListFragment)
                    rootView!!.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
                }
            }

            override fun fail(msg: String?) {
                Logger.i("fragmentCity",msg)
            }
        })
    }

    private fun addMenuButton(bean: WebSiteBean){
        // A site with no categories returns early, leaving the previous category buttons, fragment
        // list and adapter in place.
        if(bean.type_arr.size==0){
            return
        }
        rootView!!.findViewById<RadioGroup>(R.id.rg_classify_view).removeAllViews()
        childListFragment = ArrayList()
        // The pager is detached from its old adapter before the old fragment list is replaced.
        rootView!!.findViewById<ViewPager>(R.id.vp_pager).adapter = null
        var size = bean.type_arr.size
        for(i in 0 until size){
            ViewUtils.addButtonView(rootView!!.findViewById<RadioGroup>(R.id.rg_classify_view),i,bean.type_arr[i].name,4)
            // Fragment i goes with category button i, so the pager position and the button index
            // are the same number.
            childListFragment.add(FragmentFindCommonSource(bean,"video",bean.type_arr[i].url,i))
            Logger.i("fragmentFindVideo","查看的影视地址："+bean.type_arr[i].url)
        }
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {
                Logger.i("onPageSelected",position.toString())
                // Swiping checks the category button at the new position, which runs the category
                // listener and broadcasts the new choice.
                rootView!!.findViewById<RadioGroup>(R.id.rg_classify_view).check(
                    rootView!!.findViewById<RadioGroup>(R.id.rg_classify_view).getChildAt(position).id)
            }
            override fun onPageScrollStateChanged(state: Int) {

            }
        }
    }
}
