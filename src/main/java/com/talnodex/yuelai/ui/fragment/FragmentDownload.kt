/*
 * Shows a download manager screen with a tab for novels and one for comics, each added only when
 * its module switch in QUtils.mModuleSwitch is 1. The radio buttons and the ViewPager mirror each
 * other: a checked button moves the pager, and a selected page checks the button at the same
 * index. The chosen tab's tag is kept in index_view and saved through CatchUtils. The edit button
 * broadcasts that tag and flips its label between 编辑 and 取消, and message 3001 flips the label too.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Message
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

//下载管理页面（小说/漫画分页）
class FragmentDownload : BaseActivity() {
    private var showModule: Int = 0
    private var edit_state = false//true编辑状态
    /**
     * Filled in the same order as the tab buttons are added, so page N matches the radio group's
     * child N.
     */
    private val childListFragment = ArrayList<BaseFragment>()
    /**
     * Tag of the checked tab: 0 for novels and 1 for comics, as passed to addButtonView. It is not
     * the page index.
     */
    private var index_view = 0

    override fun getStateView(): View {
        return findViewById(com.talnodex.yuelai.R.id.top_view_state)
    }

    override fun addHandler(): String {
        return "record"
    }

    override fun click(v: View?, arg: Int) {
        // The v!! assertion throws if a click arrives with a null view.
        when(v!!.id){
            R.id.top_back -> {
                finish()
            }
            R.id.top_right1_text -> {
                // Sends the current tab's tag as "type" first, then toggles the label, so the
                // first press turns 编辑 into 取消.
                var intent = Intent("com.mine.download")
                intent.putExtra("type", index_view)
                mActivity.sendBroadcast(intent)
                updateEditState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.talnodex.yuelai.R.layout.fragment_menu_record)
        initView()
    }


    private fun initView() {
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_back).setOnClickListener(MyClick())
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_title).text = "下载管理"
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).text="编辑"
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).visibility= View.VISIBLE
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).setOnClickListener(MyClick())
        // mModuleSwitch must be set before this screen opens. If both switches are off, there are
        // no tabs and no pages, and the restore step below finds no view and checks nothing.
        if (QUtils.mModuleSwitch!!.book == 1) {
            ViewUtils.addButtonView(findViewById(com.talnodex.yuelai.R.id.rg_class_view), 0, "小说", 3)
            childListFragment.add(FragmentDownloadBook())
        }
        if (QUtils.mModuleSwitch!!.comic == 1) {
            ViewUtils.addButtonView(findViewById(com.talnodex.yuelai.R.id.rg_class_view), 1, "漫画", 3)
            childListFragment.add(FragmentDownloadComic())
        }

        findViewById<ViewPager>(com.talnodex.yuelai.R.id.record_pager).adapter = MyFragmentAdapter(
            supportFragmentManager,
            childListFragment
        )
        findViewById<ViewPager>(com.talnodex.yuelai.R.id.record_pager).setOnPageChangeListener(pagerChange())

        findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                for (view in group!!) {
                    if (checkedId == view.id) {
                        // The checked button's tag is what the edit broadcast sends as "type";
                        // the pager follows the button's position.
                        index_view = view.tag as Int
                        break
                    }
                }
                // Stores the tag, so the next opening returns to the same tab.
                CatchUtils.setAppParams(index_view)
                // Uses the button's position rather than its tag. For example, with novels off and
                // comics on, the comic tab has tag 1 but is child 0, so the pager goes to page 0.
                findViewById<ViewPager>(com.talnodex.yuelai.R.id.record_pager).currentItem = group.indexOfChild(group.findViewById(checkedId))
            }

        })
        StatusBarUtil.setStatusTextColor(true, this)
        // This runs after the listener is installed, so the check below also fires
        // onCheckedChanged when it changes the selection.
        index_view = CatchUtils.getAppParams().moduleSite
        val saved = findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).findViewWithTag<View>(index_view)
            ?: findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).getChildAt(0)
        if (saved != null) {
            // The saved moduleSite is a module's tag, shared with other screens; a module with no
            // tab here (video, voice, or one that is off) falls back to the first tab.
            findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).check(saved.id)
            // Sets the page directly as well, for the case where the saved button was already
            // checked and the listener did not fire.
            findViewById<ViewPager>(com.talnodex.yuelai.R.id.record_pager).currentItem=findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).indexOfChild(saved)
        }
    }

    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Expects one radio child per page. A page without a matching button would make
                // getChildAt return null and throw.
                findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).check(findViewById<RadioGroup>(com.talnodex.yuelai.R.id.rg_class_view).getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("下载记录返回监听************************")
        // A result code of 3005 is passed on as message 3001 to the handler registered as
        // "record_cartoon". The !! throws if no such handler is registered.
        if (resultCode == 3005) {
            QUtils.handlers.get("record_cartoon")!!.sendEmptyMessage(3001)
        }
    }

    fun updateEditState(){
        // Only the label follows this flag. The pages learn about edit mode only through the
        // broadcast in click.
        edit_state = !edit_state
        findViewById<TextView>(com.talnodex.yuelai.R.id.top_right1_text).text=if(edit_state) "取消" else "编辑"
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        // Toggles the label without sending a broadcast, which keeps the label in step when edit
        // mode ends somewhere else.
        if(msg.what==3001){
            updateEditState()
        }
    }
}
