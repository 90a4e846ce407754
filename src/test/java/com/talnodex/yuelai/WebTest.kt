/*
 * Robolectric tests that drive the app's Find tab, all-site search, source management,
 * change-source list, book details and chapter directory through their views, then check the
 * intents started, activity results and database rows. Most tests first call main(), which runs
 * the start screen into MainActivity and waits until CatchUtils.mRuleList is filled and every
 * rule's website row reads 1. Later screens and assertions read that static rule list and the
 * SqlDataUtils rows, so state left by one screen is what the next one sees. The helpers build
 * activities with extras, drain started intents, lay out lists so their holders exist, and fake a
 * pull-down or a holder reuse.
 */
package com.talnodex.yuelai

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.activity.*
import com.talnodex.yuelai.ui.adapter.WebsiteListAdapter
import com.talnodex.yuelai.ui.fragment.FragmentFind
import com.talnodex.yuelai.ui.fragment.FragmentFindBook
import com.talnodex.yuelai.ui.fragment.FragmentFindCommonSource
import com.talnodex.yuelai.ui.fragment.FragmentFindVideo
import com.talnodex.yuelai.ui.fragment.FragmentFindVoice
import com.talnodex.yuelai.ui.view.FlowTagLiveList
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.WebDataUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The Find tab, the search over all sites, sources on/off and change, book details and the chapter list. */
@RunWith(RobolectricTestRunner::class)
class WebTest {
    /**
     * The title searched for and expected back in intents; the tests expect one hit for it on each
     * of the sites 101 and 102.
     */
    private val name = "青云志异"

    /** Runs the start as StartTest does, until the rules and their website rows are in place. */
    private fun main(): MainActivity {
        // The property is read for its side effect only, and the value is dropped.
        TestSupport.server
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestSupport.answerPermissions(start)
        val main = TestSupport.next(start, MainActivity::class.java)
        // isNotEmpty is needed because all() is true on an empty list, which would end the wait
        // before any rule arrived.
        TestSupport.waitUntil { CatchUtils.mRuleList.isNotEmpty() && CatchUtils.mRuleList.all { SqlDataUtils.selectWebsite(it.url) == 1 } }
        return main
    }

    /**
     * setup() runs create, start and resume, so the views are there when this returns.
     */
    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        // Each branch smart-casts v so the matching putExtra overload is chosen; a value that is
        // neither Int, String nor Serializable throws ClassCastException here.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else if (v is String) intent.putExtra(k, v) else intent.putExtra(k, v as java.io.Serializable)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The intents [from] started, by class name. */
    private fun started(from: Activity): Map<String?, Intent> {
        val all = mutableMapOf<String?, Intent>()
        while (true) {
            // nextStartedActivity removes each intent it returns, so a second call sees only
            // intents started since the first; an intent with no component, such as a chooser, is
            // keyed by its action, and a repeated key keeps the later intent.
            val i = shadowOf(from).nextStartedActivity ?: return all
            all[i.component?.className ?: i.action] = i
        }
    }

    private fun row(rv: RecyclerView, position: Int, id: Int): View {
        // Without a measure and layout the list has no holders, so
        // findViewHolderForAdapterPosition gives null and the !! below throws; a position outside
        // the 1920-pixel height fails the same way.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    /** Pulls the list down from its top far enough to refresh it. */
    private fun pull(rv: RecyclerView) {
        // All three events share one down time and are fed straight to the list at x=10, dragging
        // 1000 pixels from y=0.
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f)) {
            rv.onTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
        }
    }

    /** Binds the holder shown at [from] to the row at [to], as a scrolled list reuses it. */
    private fun recycle(rv: RecyclerView, from: Int, to: Int) =
        (rv.adapter as WebsiteListAdapter).bindViewHolder(rv.findViewHolderForAdapterPosition(from) as WebsiteListAdapter.Companion.ViewHolder, to)

    /**
     * Advances the main looper clock by ms, running every task posted to come due within that
     * time.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun children(f: Fragment): List<Fragment> = f.childFragmentManager.fragments

    /**
     * first() throws NoSuchElementException if MainActivity holds no FragmentFind.
     */
    private fun find(main: MainActivity): Fragment = main.supportFragmentManager.fragments.first { it is FragmentFind }

    /** Waits until the Find tab's two book sites have their views. */
    private fun bookSites(main: MainActivity) {
        val book = children(find(main)).first { it is FragmentFindBook }
        TestSupport.waitUntil { children(book).count { it is FragmentFindCommonSource && it.view != null } == 2 }
    }

    /** Every site page under [main]'s fragments. */
    private fun sites(main: MainActivity): List<FragmentFindCommonSource> {
        // Walks the child fragment managers depth-first, putting each fragment ahead of its
        // descendants, so site pages nested at any depth are found.
        fun under(f: Fragment): List<Fragment> = children(f).flatMap { listOf(it) + under(it) }
        return main.supportFragmentManager.fragments.flatMap { under(it) }.filterIsInstance<FragmentFindCommonSource>()
    }

    @Test
    fun findBrowsesSiteSwitchesAndTapOpensSearch() {
        val main = main()
        // The Find fragment is picked by having a FragmentFindBook child.
        val find = main.supportFragmentManager.fragments.first { children(it).any { c -> c is FragmentFindBook } }
        val book = children(find).first { it is FragmentFindBook }
        TestSupport.waitUntil { children(book).count { it is FragmentFindCommonSource && it.view != null } == 2 }
        val site = children(book).first { (it as? FragmentFindCommonSource)?.mData?.web_name == "本地书站" } as FragmentFindCommonSource
        val web = site.view!!.findViewById<WebView>(R.id.web_view)
        // The site has finished its first load once the WebView's last URL equals its web_url.
        TestSupport.waitUntil { shadowOf(web).lastLoadedUrl == site.mData.web_url }

        // Turning the gender switch must reload the page with female_url and show sw_select_girl.
        book.view!!.findViewById<SwitchButton>(R.id.sw_change).isChecked = true
        TestSupport.waitUntil { shadowOf(web).lastLoadedUrl == site.mData.female_url }
        assertEquals(View.VISIBLE, book.view!!.findViewById<View>(R.id.sw_select_girl).visibility)

        val link = site.mData.web_url + "book/1/"
        val client = shadowOf(web).webViewClient
        // Drains what the start-up launched, so the checks below see only what the link tap
        // starts.
        started(main)
        // true means the app handles the link itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, link))
        // the title lookup runs off the UI thread, which does not wait for it
        assertTrue(started(main).isEmpty())
        // Peeks without removing the intent, so started() below still finds it.
        TestSupport.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        // The title read from the book/1/ page must arrive as the search name with type "book".
        val search = started(main)[WebSearchActivity::class.java.name]!!
        assertEquals(name, search.getStringExtra("name"))
        assertEquals("book", search.getStringExtra("type"))

        // a link the WebView does not load leaves no loading dialog up
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:kefu@yuelai.local"))
        // getLatestDialog gives null if no dialog was ever shown, so this line needs the dialog
        // left by the earlier tap.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // a title page the site lacks: the lookup fails, and the WebView opens the link itself
        val missing = site.mData.web_url + "book/999/"
        // The missing page still returns true; the WebView then loads the link once the lookup
        // fails, which the wait checks.
        assertTrue(client.shouldOverrideUrlLoading(web, missing))
        TestSupport.waitUntil { shadowOf(web).lastLoadedUrl == missing }
    }

    @Test
    fun findTabsFollowEnabledModulesAndSwitchWaitsForSites() {
        // The same start as main() but with no wait for the rules, so the MainActivity built next
        // starts before the site list is there.
        TestSupport.server
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestSupport.answerPermissions(start)
        TestSupport.next(start, MainActivity::class.java)
        // the gender switch, turned before the novel sites are asked for
        val early = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val book = children(find(early.get())).first { it is FragmentFindBook }
        book.view!!.findViewById<SwitchButton>(R.id.sw_change).isChecked = true
        assertEquals(View.VISIBLE, book.view!!.findViewById<View>(R.id.sw_select_girl).visibility)
        early.resume().visible()
        // Once resumed, the source radio group gets one button per book site, two here, even
        // though the switch was turned first.
        TestSupport.waitUntil { book.view!!.findViewById<RadioGroup>(R.id.rg_source_view).childCount == 2 }

        // novels off, so the tabs are comic, video and voice; the video tab is saved when Find
        // restores its tab (after the shelf restored its own)
        QUtils.mModuleSwitch!!.book = 0
        val again = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // Stored between start and resume; the test expects 2 to bring back the video tab, and
        // tapping the third radio button (index 2, voice) to store 3.
        CatchUtils.setAppParams(2)
        val tabs = find(again.resume().visible().get())
        TestSupport.idle()
        // single() fails unless exactly one tab fragment is visible, so it also checks that the
        // others are hidden.
        val shown = { children(tabs).single { !it.isHidden } }
        assertTrue(shown() is FragmentFindVideo)
        tabs.view!!.findViewById<RadioGroup>(R.id.rg_class_view).getChildAt(2).performClick()
        TestSupport.idle()
        assertTrue(shown() is FragmentFindVoice)
        assertEquals(3, CatchUtils.getAppParams().moduleSite)
    }

    @Test
    fun findSitesComeBackWhenMainIsRecreated() {
        main()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        bookSites(controller.get())
        // Counts receivers registered app-wide for the action com.find.book.
        val receivers = { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.intentFilter.hasAction("com.find.book") } }
        // The test counts site pages with a view and a non-empty female_url as the ones that hold
        // such a receiver.
        val withSwitch = { sites(controller.get()).count { it.rootView != null && it.mData.female_url != "" } }
        // Baseline of receivers held by other pages, such as those of the MainActivity main() left
        // running, taken before recreate.
        val elsewhere = receivers() - withSwitch()
        controller.recreate()
        val site = { sites(controller.get()).filter { it.rootView != null && it.mData.web_name == "本地书站" } }
        TestSupport.waitUntil { site().isNotEmpty() && site().all { shadowOf(it.rootView!!.findViewById<WebView>(R.id.web_view)).lastLoadedUrl == it.mData.web_url } }
        // Each recreated site page must have its site data back, seen through a non-empty
        // web_name.
        assertTrue(sites(controller.get()).all { it.mData.web_name != "" })
        // the destroyed sites' receivers are gone, the recreated ones' are in place
        assertEquals(elsewhere + withSwitch(), receivers())
    }

    @Test
    fun searchFindsEverySiteOpensDetailsAndClearsHistory() {
        main()
        // An empty name starts no search and shows no_message.
        val search = open(WebSearchActivity::class.java, "name" to "", "type" to "book")
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.no_message).visibility)
        search.findViewById<EditText>(R.id.search_et).setText(name)
        search.findViewById<View>(R.id.tv_search).performClick()
        val rv = search.findViewById<RecyclerView>(R.id.rv_layout)
        // Two rows, one per site.
        TestSupport.waitUntil { rv.adapter!!.itemCount == 2 }
        // Real wall-clock time passes here, not Robolectric's looper clock; the row tap after it
        // relies on that.
        Thread.sleep(1100)
        row(rv, 0, R.id.root_layout).performClick()
        val details = started(search)[BookDetailsActivity::class.java.name]!!
        assertEquals(name, details.getStringExtra("name"))
        // The order of the two hits is not fixed, so either site may be row 0.
        assertTrue(details.getIntExtra("web_id", 0) in listOf(101, 102))

        // A fresh search screen must show the previous search as the first history tag.
        val again = open(WebSearchActivity::class.java, "name" to "", "type" to "book")
        val tags = again.findViewById<FlowTagLiveList>(R.id.tv_flow)
        assertEquals(name, (tags.getChildAt(0) as TextView).text.toString())
        again.findViewById<View>(R.id.search_tv_clear).performClick()
        // The clear confirmation is a PopupWindow, reached through the application shadow.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.dialog_confirm).performClick()
        assertEquals(View.GONE, tags.visibility)
        assertTrue(SqlDataUtils.selectRecordByType("book").isEmpty())
    }

    @Test
    fun emptyNameStaysAndUnknownTitleShowsNoData() {
        main()
        val search = open(WebSearchActivity::class.java, "name" to "", "type" to "book")
        // With an empty field, tapping search leaves the search layout up and saves no history
        // record.
        search.findViewById<View>(R.id.tv_search).performClick()
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.search_layout).visibility)
        assertTrue(SqlDataUtils.selectRecordByType("book").isEmpty())

        // A name given as an extra starts the search with no tap.
        val none = open(WebSearchActivity::class.java, "name" to "无此书名", "type" to "book")
        // Each check first advances the looper 500 ms, so posted work comes due before the
        // visibility is read.
        TestSupport.waitUntil { later(500); none.findViewById<View>(R.id.no_message).visibility == View.VISIBLE }
        assertEquals(0, none.findViewById<RecyclerView>(R.id.rv_layout).adapter!!.itemCount)
    }

    @Test
    fun sourcesSwitchOffAndPullRefreshReloadsRules() {
        main()
        val manage = open(WebsiteManageActivity::class.java, "type" to "book")
        val rv = manage.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(2, rv.adapter!!.itemCount)
        val url = CatchUtils.mRuleList[0].url
        (row(rv, 0, R.id.sw_button) as SwitchButton).isChecked = false
        assertEquals(0, SqlDataUtils.selectWebsite(url))

        // The refresh is detected by identity (!==): a new list object must replace this one, even
        // with equal content.
        val before = CatchUtils.mRuleList
        pull(rv)
        TestSupport.waitUntil { CatchUtils.mRuleList !== before }
        // The off state is stored by url, so reloading the rules keeps it.
        assertEquals(0, SqlDataUtils.selectWebsite(url))
    }

    @Test
    fun refreshShowsFetchedSourcesAndReusedRowKeepsSwitches() {
        main()
        val rules = CatchUtils.mRuleList
        // Caches only the first rule, so the manage screen starts with one row and the refresh
        // must fetch the second.
        CatchUtils.setAppRule("book", mutableListOf(rules[0])) // rules cached before the second site came
        val manage = open(WebsiteManageActivity::class.java, "type" to "book")
        val rv = manage.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(1, rv.adapter!!.itemCount)
        pull(rv)
        TestSupport.waitUntil { CatchUtils.mRuleList.size == 2 }
        assertEquals(2, rv.adapter!!.itemCount)

        (row(rv, 1, R.id.sw_button) as SwitchButton).isChecked = false
        // After the holder of row 1 is rebound to row 0's data, each url must still hold its own
        // stored value: rule 0 stays 1, rule 1 stays 0.
        recycle(rv, 0, 1)
        assertEquals(1, SqlDataUtils.selectWebsite(rules[0].url))
        assertEquals(0, SqlDataUtils.selectWebsite(rules[1].url))
    }

    @Test
    fun changeSourceReturnsTappedLiveHit() {
        main()
        // The current site is 101, so tapping its own row does nothing.
        val list = open(WebsiteListActivity::class.java, "bookName" to name, "web_id" to 101, "type" to "book")
        val rv = list.findViewById<RecyclerView>(R.id.recycler_layout)
        TestSupport.waitUntil { rv.adapter!!.itemCount == 2 }
        // Rows are located by webId, since the test does not fix the order of the hits.
        val other = list.mListWebSite.indexOfFirst { it.webId == 102 }
        val reused = row(rv, other, R.id.root_layout)
        // The view kept from the 102 row now shows the 101 row, the way a scrolled list reuses a
        // holder.
        recycle(rv, other, list.mListWebSite.indexOfFirst { it.webId == 101 })
        reused.performClick() // now the current site's row, which does nothing
        assertFalse(list.isFinishing)
        // Rebinding to its own position restores the 102 row before the tap that should return it.
        recycle(rv, other, other)
        row(rv, other, R.id.root_layout).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals(102, shadowOf(list).resultIntent.getIntExtra("web_id", 0))
        // The result carries the tapped site's id and that site's rule url.
        assertEquals(CatchUtils.getOneRule(102, "book").url, shadowOf(list).resultIntent.getStringExtra("web_url"))
    }

    @Test
    fun keyboardSearchKeySearchesAndRedrawsCachedRows() {
        main()
        // Seeds cached hits with an old description for both sites, so the first rows come from
        // these records.
        for (id in listOf(101, 102)) SqlDataUtils.addSearchRecord(BookBean().apply { this.name = this@WebTest.name; web_id = id; book_read_type = 1; describe = "旧简介" }, name)
        val search = open(WebSearchActivity::class.java, "name" to "", "type" to "book")
        // IME_ACTION_SEARCH acts as the keyboard's search key.
        search.findViewById<EditText>(R.id.search_et).apply { setText(name) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val rv = search.findViewById<RecyclerView>(R.id.rv_layout)
        // Asserted with no wait: the cached records fill the list at once.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("旧简介", (row(rv, 0, R.id.item_describe) as TextView).text.toString())
        // A non-empty new_chapter on both records shows the fetch has rewritten them, after which
        // the row shows the fetched description.
        TestSupport.waitUntil { listOf(101, 102).all { SqlDataUtils.selectSearchByName(name, it, 1)[0].new_chapter != "" } }
        assertEquals("少年拜入青云山门，于云海之间寻找失落的古卷。", (row(rv, 0, R.id.item_describe) as TextView).text.toString())
    }

    @Test
    fun detailsShowBookAndEachActionStartsItsScreen() {
        main()
        val d = open(BookDetailsActivity::class.java, "name" to name, "web_id" to 101, "type" to "book")
        // Waits until the author field shows the author loaded from site 101.
        TestSupport.waitUntil { d.findViewById<TextView>(R.id.book_author).text == "林远舟" }
        assertEquals("第3章 夜渡青河", d.findViewById<TextView>(R.id.new_chapter).text.toString())
        // Elvis binds tighter than >, so a grid with no adapter yet counts as 0 and the wait goes
        // on.
        TestSupport.waitUntil { d.findViewById<android.widget.GridView>(R.id.gr_layout).adapter?.count ?: 0 > 0 }
        val more = d.findViewById<View>(R.id.iv_contentMore)
        more.performClick()
        // createdFromResId tells which drawable the tap put on the button.
        assertEquals(R.mipmap.icon_down_shown, shadowOf(more.background).createdFromResId)

        d.findViewById<View>(R.id.add_shelf).performClick()
        assertEquals("已加入", d.findViewById<TextView>(R.id.add_shelf).text.toString())
        assertTrue(SqlDataUtils.selectBookIsNot(name, 1))
        // All four actions are tapped first and the intents drained once; the share intent has no
        // component, so it is found under ACTION_CHOOSER.
        for (id in listOf(R.id.continue_read, R.id.tv_hint_3, R.id.tv_share, R.id.more_source)) d.findViewById<View>(id).performClick()
        val all = started(d)
        assertEquals(name, (all[BookReadActivity::class.java.name]!!.getSerializableExtra("book") as BookBean).name)
        assertNotNull(all[ChapterDirActivity::class.java.name])
        assertNotNull(all[Intent.ACTION_CHOOSER])
        assertEquals(101, all[WebsiteListActivity::class.java.name]!!.getIntExtra("web_id", 0))
    }

    @Test
    fun chapterDirListsSortsAndOpensChapter() {
        main()
        val book = BookBean().apply { this.name = this@WebTest.name; web_id = 101; book_read_type = 1 }
        // Runs on the book before it goes in as the "data" extra.
        WebDataUtils.getWebDataByRule(CatchUtils.getOneRule(101, "book"), name, book)
        val dir = open(ChapterDirActivity::class.java, "type" to "book", "data" to book)
        val rv = dir.findViewById<RecyclerView>(R.id.chapter_rv)
        TestSupport.waitUntil { rv.adapter!!.itemCount == 3 }
        // Advances the looper 600 ms, after which the side seek bar is expected to show.
        later(600)
        assertEquals(View.VISIBLE, dir.findViewById<View>(R.id.verSeek).visibility)
        dir.findViewById<View>(R.id.chapter_layout_sort).performClick()
        assertEquals("倒序", dir.findViewById<TextView>(R.id.chapter_tv_sort).text.toString())
        row(rv, 0, R.id.itemChapter_layout_root).performClick()
        val read = started(dir)[BookReadActivity::class.java.name]!!.getSerializableExtra("book") as BookBean
        // With three chapters (indices 0 to 2), reversing the order puts the last one in row 0, so
        // the reader gets chapter_index 2.
        assertEquals(2, read.chapter_index)
    }
}
