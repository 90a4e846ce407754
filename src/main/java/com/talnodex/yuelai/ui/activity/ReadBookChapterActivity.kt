/*
 * Shows a book's chapter catalog and bookmarks as two swipeable pages under a two-button radio
 * menu, with a close control that ends the screen. onCreate sets the layout and status bar, then
 * getParameter reads the book from the intent and builds the two page fragments, and only after
 * that does initView give them to the pager adapter, so that order must hold. Tapping a radio
 * button moves the pager and stores the index through CatchUtils. Swiping the pager checks the
 * matching radio button, which runs that same tap handler.
 */
package com.talnodex.yuelai.ui.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.ui.adapter.ChapterFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.fragment.FragmentChapterBookmark
import com.talnodex.yuelai.ui.fragment.FragmentChapterCatalog
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.StatusBarUtil

class ReadBookChapterActivity : BaseActivity() {

    /**
     * Selected page index, 0 for the catalog and 1 for bookmarks. It is set only in the radio
     * handler and then used both for the pager position and for the value saved through
     * CatchUtils.
     */
    private var index_view = 0

    /**
     * Page fragments in pager order, filled by getParameter. Their positions must line up with the
     * radio children that onPageSelected looks up by index.
     */
    private val childListFragment = ArrayList<BaseFragment>()


    override fun click(v: View?, arg: Int) {

    }


    override fun getStateView(): View? {
        return null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.read_book_chapter_activity)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        StatusBarUtil.StatusBarLightMode(mActivity)

        getParameter()

        initView()
    }

    private fun getParameter() {
        // The cast throws if the "data" extra is missing or is not a BookBean, so callers must
        // always supply it.
        val bean = intent.getSerializableExtra("data") as BookBean
        // Kotlin's toString on a null value gives the text "null", so a missing "type" extra does
        // not fail. The same value goes to both fragments.
        val from_activity = intent.getStringExtra("type").toString()

        val book_name = findViewById<TextView>(R.id.book_name)
        book_name.text = bean.name
        // Add order fixes the page positions: catalog at 0, bookmark at 1.
        childListFragment.add(FragmentChapterCatalog(bean, from_activity))
        childListFragment.add(FragmentChapterBookmark(bean, from_activity))

    }


    private fun initView() {

        findViewById<View>(R.id.v_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Catalog starts highlighted because the pager opens on page 0. The listener below swaps
        // the two colors on every later change.
        findViewById<RadioButton>(R.id.rb_catalog).setTextColor(getColor(R.color.color_42))
        findViewById<RadioGroup>(R.id.rg_menu).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    com.sjm.xiaodethird.R.id.rb_catalog -> {
                        index_view = 0
                        findViewById<RadioButton>(R.id.rb_catalog).setTextColor(
                            getColor(
                                R.color.color_42
                            )
                        )
                        findViewById<RadioButton>(R.id.rb_bookmark).setTextColor(
                            getColor(
                                R.color.color_99
                            )
                        )
                    }
                    com.sjm.xiaodethird.R.id.rb_bookmark -> {
                        index_view = 1
                        findViewById<RadioButton>(R.id.rb_bookmark).setTextColor(
                            getColor(
                                R.color.color_42
                            )
                        )
                        findViewById<RadioButton>(R.id.rb_catalog).setTextColor(
                            getColor(
                                R.color.color_99
                            )
                        )
                    }
                }

                // Stores the chosen index, then moves the pager. When the change came from a
                // swipe, the pager is already on that page.
                CatchUtils.setAppParams(index_view)
                findViewById<ViewPager>(R.id.vp_pager).setCurrentItem(index_view)

            }
        })

        // Set after getParameter has filled the list, so the adapter receives both pages.
        findViewById<ViewPager>(R.id.vp_pager).adapter =
            ChapterFragmentAdapter(supportFragmentManager, childListFragment)
        findViewById<ViewPager>(R.id.vp_pager).setOnPageChangeListener(pagerChange())
    }

    /**
     * Builds the swipe listener; only page selection is acted on.
     */
    fun pagerChange(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Checks the radio child at the page's position. For example, swiping to page 1
                // checks the second child, whose handler then sets index_view to 1 and recolors
                // both buttons.
                findViewById<RadioGroup>(R.id.rg_menu).check(
                    findViewById<RadioGroup>(R.id.rg_menu).getChildAt(position).id
                )

            }
        }
    }

    /**
     * Plays the chapter_out animation as the screen closes.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.chapter_out, 1)
    }
}
