package com.talnodex.yuelai.ui.fragment

import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.core.view.iterator
import androidx.viewpager.widget.ViewPager

import com.talnodex.yuelai.ui.activity.InviteFriendsActivity
import com.talnodex.yuelai.ui.activity.ShelfMangerActivity
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.adapter.ShelfFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.DrawableCenterTextView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ViewUtils
import com.sjm.xiaodethird.R

/**
 * 书架主页面
 */
class FragmentShelf : BaseFragment() {

    private var index_view: Int = 0
    private val childListFragment = ArrayList<BaseFragment>()
    override fun getLayout(): Int {
        return R.layout.fragment_menu_shelf
    }

    override fun addHandler(): String {
        return "shelf"
    }

    override fun initView(rootView: View) {
        rootView.findViewById<ImageView>(R.id.iv_search).setOnClickListener(MyClick())
        rootView.findViewById<DrawableCenterTextView>(R.id.iv_invite_view).setOnClickListener(MyClick())
        rootView.findViewById<ImageView>(R.id.iv_shelf_manager).setOnClickListener(MyClick())

        // Without the module switch no tabs are added and no adapter is set, so the pager stays
        // empty.
        if (QUtils.mModuleSwitch == null) return

        // Tabs and pages are appended in this fixed order (book, comic, video, voice), skipping
        // disabled modules. Page positions therefore follow this order, while each button keeps
        // its own fixed index 0 to 3.
        if (QUtils.mModuleSwitch!!.book == 1) {
            ViewUtils.addButtonView(rootView.findViewById<RadioGroup>(R.id.rg_class_view), 0, "小说")
            childListFragment.add(FragmentShelfBook())
        }
        if (QUtils.mModuleSwitch!!.comic == 1) {
            ViewUtils.addButtonView(rootView.findViewById<RadioGroup>(R.id.rg_class_view), 1, "漫画")
            childListFragment.add(FragmentShelfCartoon())
        }
        if (QUtils.mModuleSwitch!!.vod == 1) {
            ViewUtils.addButtonView(rootView.findViewById<RadioGroup>(R.id.rg_class_view), 2, "动漫")
            childListFragment.add(FragmentShelfVideo())
        }
        if (QUtils.mModuleSwitch!!.music == 1) {
            ViewUtils.addButtonView(rootView.findViewById<RadioGroup>(R.id.rg_class_view), 3, "听书")
            childListFragment.add(FragmentShelfVoice())
        }

        // Restyles every button on each change: the checked one gets 18sp in the theme color, the
        // rest 14sp in black. The checked tag is then saved as the remembered tab, and the pager
        // shows the page at the checked button's position.
        rootView.findViewById<RadioGroup>(R.id.rg_class_view).setOnCheckedChangeListener { group, checkedId ->
            for (v in group!!) {
                val button = v as RadioButton
                if (checkedId == button.id) {
                    // The tag must be an Int, or this cast throws. The buttons built in
                    // addButtonView store their index here.
                    index_view = button.tag as Int
                    button.textSize = 18f
                    button.setTextColor(mActivity!!.getColor(R.color.theme_color))
                } else {
                    button.textSize = 14f
                    button.setTextColor(mActivity!!.getColor(R.color.black))
                }
            }

            CatchUtils.setAppParams(index_view)
            rootView.findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(group.indexOfChild(group.findViewById(checkedId)))
        }

        rootView.findViewById<ViewPager>(R.id.vp_pager).adapter = ShelfFragmentAdapter(childFragmentManager, childListFragment)
        rootView.findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())

        // The saved value is a module's tag; when that module is off, the first tab is taken.
        val saved = rootView.findViewById<RadioGroup>(R.id.rg_class_view).findViewWithTag<View>(CatchUtils.getAppParams().moduleSite)
            ?: rootView.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(0)
        val index = rootView.findViewById<RadioGroup>(R.id.rg_class_view).indexOfChild(saved)
        rootView.findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(index)
        // Checking the saved button runs the listener above, which saves its tag again and
        // re-selects its page.
        rootView.findViewById<RadioGroup>(R.id.rg_class_view).check(saved.id)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.window.setFormat(PixelFormat.TRANSLUCENT)
    }

    override fun click(v: View?, arg: Int) {

        // Clicks are dropped while QUtils.isFastClick() returns false.
        if (!QUtils.isFastClick()) return

        // Maps the current tab to the type passed to the next screen. Outside 0 to 3 it stays
        // empty.
        var type = ""
        if (index_view == 0) {
            type = "book"
        } else if (index_view == 1) {
            type = "comic"
        } else if (index_view == 2) {
            type = "video"
        } else if (index_view == 3) {
            type = "voice"
        }

        when (v!!.id) {
            R.id.iv_invite_view -> {
                mActivity!!.startActivity(Intent(mActivity, InviteFriendsActivity::class.java))
            }
            R.id.iv_shelf_manager -> {
                val intent = Intent(mActivity, ShelfMangerActivity::class.java)
                intent.putExtra("type", type)
                // Request code 3002 is matched in onActivityResult.
                startActivityForResult(intent, 3002)
            }

            R.id.iv_search -> {

                val intent = Intent(mActivity, WebSearchActivity::class.java)
                intent.putExtra("name", "")
                intent.putExtra("type", type)
                mActivity!!.startActivity(intent)
            }
        }
    }

    override fun dealMessage(msg: Message) {
        when (msg.what) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the book tab is refreshed on return. Message 1000 is sent to the handler registered
        // as "shelf_book", if there is one.
        if (requestCode == 3002 && index_view == 0) {
            if (QUtils.handlers.get("shelf_book") != null) {
                QUtils.handlers.get("shelf_book")!!.sendEmptyMessage(1000)
            }
        }
        Logger.i("fragment_", "shelf  书架返回....")
    }

    /**
     * 初始化导航按钮
     */
    fun addButtonView(index: Int, name: String) {
        // Posted, so the button is added on a later pass of the UI thread, not during this call.
        rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).post {
            val rButton = LayoutInflater.from(mActivity).inflate(R.layout.common_menu_rb_button, null) as RadioButton
            // The id equals the index, so check(index) selects this button.
            rButton.id = index
            rButton.text = name
            rButton.tag = index
            FontUtils.setTextBold(rButton)
            rButton.setOnClickListener(MyClick(index))
            rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).addView(rButton)
        }
    }


    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being displayed.
             * Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected page.
             */
            override fun onPageSelected(position: Int) {

                // Keeps the tabs in step with swipes. Re-checking the already checked id does
                // nothing, so this does not loop back through the listener.
                rootView!!.findViewById<RadioGroup>(R.id.rg_class_view)
                    .check(rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(position).id)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }
}
