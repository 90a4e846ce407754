/*
 * Activity that shows reading history in tabs, one radio button and one page for each module that
 * QUtils.mModuleSwitch enables: book, comic, video and voice. Each button is created with a module
 * number from 0 to 3, and the page position is the button's child index, so the two differ when a
 * module is off. The radio group and the pager keep each other in step. The chosen module is saved
 * through CatchUtils and restored when the screen opens. The "清空" button broadcasts the current
 * module number, and result code 3005 is passed on as message 3001 to the "record_cartoon"
 * handler.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.view.iterator
import androidx.viewpager.widget.ViewPager

import com.talnodex.yuelai.ui.adapter.MyFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.talnodex.yuelai.utils.ViewUtils
import com.sjm.xiaodethird.R

class FragmentReadRecord : BaseActivity() {
    /**
     * Filled in the order book, comic, video, voice, but only for enabled modules, so list
     * position equals button position and not the module number.
     */
    private var childListFragment = ArrayList<BaseFragment>()
    /**
     * Holds the module number, 0 to 3, not the page position.
     */
    private var index_view = 0;//初始位置
    private var showModule = 0;//显示对应模块

    override fun addHandler(): String {
        return "record"
    }

    override fun getStateView(): View {
        return findViewById(com.talnodex.yuelai.R.id.top_view_state)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("阅读历史返回监听************************")
        //通知漫画记录页处理
        if (resultCode == 3005) {
            QUtils.handlers["record_cartoon"]!!.sendEmptyMessage(3001)
        }

    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
            R.id.top_right1_text -> {
                var intent = Intent("com.mine.history")
                // Sends the module number. For example, with only comic and video enabled, the
                // video tab sends 2 even though it is page 1.
                intent.putExtra("type", index_view)
                mActivity.sendBroadcast(intent)
            }
        }
    }

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which looks up its views.
        setContentView(com.talnodex.yuelai.R.layout.fragment_menu_record)
        initView()

    }

    private fun initView() {
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_title).text="阅读历史"
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).text="清空"
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).setTextColor(getColor(com.talnodex.yuelai.R.color.color_99))
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).visibility = View.VISIBLE
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).setOnClickListener(MyClick())
        // A null mModuleSwitch makes every check fail, which leaves no tabs and an empty adapter.
        if (QUtils.mModuleSwitch?.book == 1) {
            ViewUtils.addButtonView(
                findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view),
                0,
                "小说",
                3
            )
            childListFragment.add(FragmentRecordBook())
        }
        if (QUtils.mModuleSwitch?.comic == 1) {
            ViewUtils.addButtonView(
                findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view),
                1,
                "漫画",
                3
            )
            childListFragment.add(FragmentRecordCartoon())
        }
        if (QUtils.mModuleSwitch?.vod == 1) {
            ViewUtils.addButtonView(
                findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view),
                2,
                "影视",
                3
            )
            childListFragment.add(FragmentRecordVideo())
        }
        if (QUtils.mModuleSwitch?.music == 1) {
            ViewUtils.addButtonView(
                findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view),
                3,
                "听书",
                3
            )
            childListFragment.add(FragmentRecordVoice())
        }
        var vp_pager = findViewById<ViewPager>(com.talnodex.yuelai.R.id.record_pager)
        // Built after all four checks, so page order matches button order.
        vp_pager.adapter = MyFragmentAdapter(supportFragmentManager, childListFragment)
        findViewById<ViewPager>(com.talnodex.yuelai.R.id.record_pager).setOnPageChangeListener(pagerChange())
        findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view)
            .setOnCheckedChangeListener(object :
                RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // Finds the checked button and takes its tag as the tab index; if none
                    // matches, index_view keeps its previous value. The pager follows the
                    // button's position.
                    for (view in group!!) {
                        if (checkedId == view.id) {
                            index_view = view.tag as Int
                            break
                        }
                    }
                    // Saves the module number so the same tab is restored the next time this
                    // screen opens.
                    CatchUtils.setAppParams(index_view)
                    val vp_pager = findViewById<ViewPager>(com.talnodex.yuelai.R.id.record_pager)
                    // Uses the button's child index because pages exist only for enabled modules.
                    vp_pager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)))
                }
            })
        StatusBarUtil.setStatusTextColor(true, this)
        // Restores the saved tab by its tag; when that module is off the first tab is taken, and
        // with no tabs no button is checked.
        index_view = CatchUtils.getAppParams().moduleSite
        val childAt = findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view)
            .findViewWithTag<View>(index_view) ?: findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).getChildAt(0)
        if (childAt != null) {
            // Checking fires the group listener, which sets index_view to that button's tag and
            // moves the pager.
            findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view)
                .check(childAt.id)
        }
        // Moves the pager directly as well, because RadioGroup.check does not call the listener
        // when that button is already checked.
        vp_pager.setCurrentItem(findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).indexOfChild(childAt))
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
            /**
             * A swipe checks the matching button, whose listener saves that module and sets the
             * pager to the same position.
             */
            override fun onPageSelected(position: Int) {
                findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).check(
                    findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view)
                        .getChildAt(position).id
                )
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
    }

}
