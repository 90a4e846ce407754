/*
 * Tests the screens reached from the Mine tab under Robolectric: read history, downloads,
 * feedback, invitations, web pages, About, the cache, the group link and the reading-mode switch.
 * Each test seeds state through SqlDataUtils, CatchUtils or the server API, then opens Mine with
 * Accounts.openMine. It clicks an entry, picks up the started activity with TestSupport.next and
 * asserts on that activity's views. QUtils.initBean and QUtils.user.token are process-wide, so
 * tests that swap them restore them afterwards, inside finally where a click could throw.
 */
package com.talnodex.yuelai

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.kyleduo.switchbutton.SwitchButton
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.ui.activity.*
import com.talnodex.yuelai.ui.adapter.OpinionFeedbackAdapter
import com.talnodex.yuelai.ui.fragment.*
import com.talnodex.yuelai.ui.view.screcyclerview.SCRecyclerView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

/** What the Mine tab opens, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    @Before
    fun server() {
        // Only reading the property matters; the value is discarded, so whatever the getter sets
        // up happens before each test.
        TestSupport.server
    }

    /**
     * requireView throws until the fragment has a view, so this helper works only after openMine
     * has shown Mine.
     */
    private fun view(mine: FragmentMine, id: Int): View = mine.requireView().findViewById(id)

    /**
     * Counts the adapter items of the list with that id; the !! fails the test outright when the
     * list has no adapter yet, instead of reading zero.
     */
    private fun count(f: androidx.fragment.app.Fragment, id: Int) =
        f.requireView().findViewById<RecyclerView>(id).adapter!!.itemCount

    /**
     * Registers a fresh account and logs in with the first value of the pair, the one the reload
     * test below names tel.
     */
    private fun logIn() = Accounts.logIn(Accounts.register().first)

    @Test
    fun historyListsAndClearsByType() {
        // One row of each read type: the counts below show type 1 listed in the book tab and type
        // 2 in the cartoon tab.
        SqlDataUtils.addReadHistory(BookBean().apply { name = "历史小说"; book_read_type = 1 })
        SqlDataUtils.addReadHistory(BookBean().apply { name = "历史漫画"; book_read_type = 2 })
        val (main, mine) = Accounts.openMine()
        Accounts.click(view(mine, R.id.tv_record))
        val record = TestSupport.next(main, FragmentReadRecord::class.java)
        val fragments = record.supportFragmentManager.fragments
        val book = fragments.filterIsInstance<FragmentRecordBook>().first()
        // Only the type-1 row is listed here, so one item, not two.
        assertEquals(1, count(book, R.id.record_rv))
        record.findViewById<View>(R.id.top_right1_text).performClick()
        TestSupport.idle()
        assertEquals(0, count(book, R.id.record_rv))
        assertEquals(1, SqlDataUtils.selectReadHistory("2").size)
        SqlDataUtils.addReadHistory(BookBean().apply { name = "又一漫画"; book_read_type = 2 })
        // Sends message 3001 to the handler registered under "record_cartoon"; the test expects
        // the cartoon tab to re-read the database, going from one row to two. The !! fails the
        // test if no such handler was registered.
        QUtils.handlers["record_cartoon"]!!.sendEmptyMessage(3001)
        TestSupport.idle()
        assertEquals(2, count(fragments.filterIsInstance<FragmentRecordCartoon>().first(), R.id.record_rv))
    }

    @Test
    fun downloadsListAndEdit() {
        // A cached novel row with type 1, so it appears in the download screen's book tab.
        SqlDataUtils.addCacheBook(BookBean().apply { name = "缓存小说"; web_url = "http://a/1"; book_read_type = 1 })
        val (main, mine) = Accounts.openMine()
        Accounts.click(view(mine, R.id.tv_download))
        val download = TestSupport.next(main, FragmentDownload::class.java)
        val book = download.supportFragmentManager.fragments.filterIsInstance<FragmentDownloadBook>().first()
        assertEquals(1, count(book, R.id.download_rv))
        // Toggles edit mode: the same label switches to the cancel text, and the book tab's edit
        // hint becomes visible.
        download.findViewById<TextView>(R.id.top_right1_text).performClick()
        TestSupport.idle()
        assertEquals("取消", download.findViewById<TextView>(R.id.top_right1_text).text)
        assertEquals(View.VISIBLE, book.requireView().findViewById<View>(R.id.download_tv_edit_hint).visibility)
    }

    @Test
    fun historyAndDownloadTabsWithTheNovelModuleOff() {
        val (main, mine) = Accounts.openMine()
        // the novel module is off, and the video tab was the last one chosen
        QUtils.mModuleSwitch!!.book = 0
        // The expected state below is pager page 1 with the radio button tagged 2, so with the
        // novel page dropped the stored choice and the pager index differ.
        CatchUtils.setAppParams(2)
        Accounts.click(view(mine, R.id.tv_record))
        val record = TestSupport.next(main, FragmentReadRecord::class.java)
        val pager = record.findViewById<ViewPager>(R.id.record_pager)
        val tabs = record.findViewById<RadioGroup>(R.id.rg_class_view)
        assertEquals(1, pager.currentItem)
        assertEquals(2, tabs.findViewById<View>(tabs.checkedRadioButtonId).tag)
        pager.currentItem = 0
        assertEquals(0, pager.currentItem)
        // the swipe saved the comic tab, the download screen's only tab now
        Accounts.click(view(mine, R.id.tv_download))
        val download = TestSupport.next(main, FragmentDownload::class.java)
        assertEquals(0, download.findViewById<ViewPager>(R.id.record_pager).currentItem)
        // Edit mode must reach the comic fragment, the one the download pager shows at index 0.
        download.findViewById<View>(R.id.top_right1_text).performClick()
        TestSupport.idle()
        val comic = download.supportFragmentManager.fragments.filterIsInstance<FragmentDownloadComic>().first()
        assertEquals(View.VISIBLE, comic.requireView().findViewById<View>(R.id.download_tv_edit_hint).visibility)
    }

    @Test
    fun feedbackSentListedAndAnswered() {
        logIn()
        val (main, mine) = Accounts.openMine()
        Accounts.click(view(mine, R.id.tv_feedback))
        val edit = TestSupport.next(main, FeedbackEditActivity::class.java)
        // An empty submit only shows the prompt toast; no screen is started yet.
        edit.findViewById<View>(R.id.feedback_tv_submit).performClick()
        Accounts.toast("请输入反馈内容")
        Accounts.fill(edit, R.id.feedback_et_text to "章节加载太慢")
        edit.findViewById<View>(R.id.feedback_tv_submit).performClick()
        // A non-empty submit starts the feedback list and finishes the edit screen.
        val list = TestSupport.next(edit, OpinionFeedbackActivity::class.java)
        assertTrue(edit.isFinishing)
        val rv = list.findViewById<RecyclerView>(R.id.single_rv)
        // The list loads asynchronously, so wait until the empty placeholder is hidden and the
        // adapter holds at least one item.
        TestSupport.waitUntil { list.findViewById<View>(R.id.no_message).visibility == View.GONE && (rv.adapter as OpinionFeedbackAdapter).list!!.isNotEmpty() }
        list.findViewById<View>(R.id.top_right2).performClick()
        // The top-right button opens the edit screen for a result with request code 100; the
        // reload test answers this request.
        assertEquals(100, shadowOf(list).nextStartedActivityForResult.requestCode)
        // Rows exist as children only after layout: width is exact at 1080, and height spec 0 is
        // UNSPECIFIED with size 0, so the list takes the height it needs.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        rv.layout(0, 0, 1080, rv.measuredHeight)
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<View>(R.id.layout) }.first { it != null }.performClick()
        val result = TestSupport.next(list, FeedbackResult::class.java)
        // The reply comes from the server, so wait for it; the question line echoes the text
        // submitted above after a fixed prefix.
        TestSupport.waitUntil { result.findViewById<TextView>(R.id.tv_reply).text.contains("已经收到") }
        assertEquals("问题： 章节加载太慢", result.findViewById<TextView>(R.id.tv_user).text.toString())
    }

    @Test
    fun feedbackListReloadsFromFirstPageAndKeepsItemsWhenLoadFails() {
        val (tel, token) = Accounts.register()
        Accounts.logIn(tel)
        // Eleven entries, one more than the ten the first load shows, so reaching the end fetches
        // a second page holding the eleventh.
        repeat(11) { Accounts.api("feedback/add", "token=$token&text=old$it") }
        val list = Robolectric.buildActivity(OpinionFeedbackActivity::class.java).setup().get()
        val rv = list.findViewById<SCRecyclerView>(R.id.single_rv)
        val items = { (rv.adapter as OpinionFeedbackAdapter).list!!.map { it.text } }
        // A 20000-pixel exact layout puts every row on screen, and the idle scroll state then
        // makes the SCRecyclerView load the next page, as the wait for 11 items shows.
        fun scrollToEnd() {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 20000)
            rv.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE)
        }
        TestSupport.waitUntil { items().size == 10 }
        scrollToEnd()
        TestSupport.waitUntil { items().size == 11 }
        // back from writing a new one: the list starts again at the first page
        Accounts.api("feedback/add", "token=$token&text=newest")
        list.findViewById<View>(R.id.top_right2).performClick()
        // Answers the pending request with RESULT_OK as a successful edit would; the list then
        // reloads page one, ten items with "newest" first.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, null)
        TestSupport.waitUntil { items().size == 10 && items()[0] == "newest" }
        // a load that fails (the session ran out) keeps what is listed
        val session = QUtils.user.token
        QUtils.user.token = "expired"
        scrollToEnd()
        // A failed load changes nothing to wait on, so the test lets 1500 ms of work run instead.
        TestSupport.settle(1500)
        // The real token goes back before the assertions so the rest of the run keeps a valid
        // session.
        QUtils.user.token = session
        assertEquals(View.GONE, list.findViewById<View>(R.id.no_message).visibility)
        assertEquals(10, items().size)
    }

    @Test
    fun inviteShowsCountAndShares() {
        logIn()
        val (main, mine) = Accounts.openMine()
        Accounts.click(view(mine, R.id.iv_invite_view))
        val invite = TestSupport.next(main, InviteFriendsActivity::class.java)
        // The new account has invited no one: the end date shows the none text and the count is 0.
        TestSupport.waitUntil { invite.findViewById<TextView>(R.id.tv_end_data).text == "暂无" }
        assertEquals("0", invite.findViewById<TextView>(R.id.tv_invite_number).text.toString())
        // The share click is given phone-state permission and a fixed ANDROID_ID before it runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Settings.Secure.putString(invite.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val init = QUtils.initBean
        QUtils.initBean = null // the start could not reach the server: nothing to share
        // Cleared so that a null from nextStartedActivity means this click started nothing.
        shadowOf(invite).clearNextStartedActivities()
        try { invite.findViewById<View>(R.id.bt_invite).performClick() } finally { QUtils.initBean = init }
        assertNull(shadowOf(invite).nextStartedActivity)
        invite.findViewById<View>(R.id.bt_invite).performClick()
        // The started intent carries the real share intent in EXTRA_INTENT, as
        // Intent.createChooser builds it; its text is shareText directly followed by shareUrl.
        val share = shadowOf(invite).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(QUtils.initBean!!.shareText + QUtils.initBean!!.shareUrl, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun webPagesFromMine() {
        logIn()
        val (main, mine) = Accounts.openMine()
        Accounts.click(view(mine, R.id.tv_disclaimers))
        val web = TestSupport.next(main, NewWebView::class.java)
        val shadowWeb = shadowOf(web.findViewById<WebView>(R.id.newWeb_web))
        // The disclaimer is loaded as data with a base URL, not from a URL, so the check reads
        // lastLoadDataWithBaseURL for its heading.
        TestSupport.waitUntil { shadowWeb.lastLoadDataWithBaseURL?.data?.contains("免责声明") == true }
        // The money entry is clicked only once it is visible, after the user data has loaded.
        TestSupport.waitUntil { view(mine, R.id.my_money).visibility == View.VISIBLE }
        Accounts.click(view(mine, R.id.my_money))
        val h5 = TestSupport.next(main, H5WebView::class.java)
        assertEquals(QUtils.user.txurl, shadowOf(h5.findViewById<WebView>(R.id.newWeb_web)).lastLoadedUrl)
        // The page callback with the withdraw title and txurl starts an activity for a result with
        // request code 100.
        h5.UrlCallback("提现", QUtils.user.txurl)
        assertEquals(100, shadowOf(h5).nextStartedActivityForResult.requestCode)
        // Builds the intent the VIP entry uses, a "data" bundle of type, title and url; the screen
        // must load payurl and stay open.
        val vip = Intent(main, NewWebView::class.java).putExtra("data",
            Bundle().apply { putString("type", "VIP"); putString("title", "VIP"); putString("url", QUtils.user.payurl) })
        val pay = Robolectric.buildActivity(NewWebView::class.java, vip).setup().get()
        assertEquals(QUtils.user.payurl, shadowOf(pay.findViewById<WebView>(R.id.newWeb_web)).lastLoadedUrl)
        assertFalse(pay.isFinishing)
    }

    @Test
    fun aboutCacheQqAndReadingMode() {
        SqlDataUtils.addCacheBook(BookBean().apply { name = "缓存小说"; web_url = "http://a/1"; book_read_type = 1 })
        // a cache file beyond 2 GB (sparse, so it takes no disk) counts in full
        java.io.RandomAccessFile(java.io.File(RuntimeEnvironment.getApplication().cacheDir, "big.bin"), "rw").use { it.setLength(3L shl 30) }
        val (main, mine) = Accounts.openMine()
        assertEquals("3.00GB", (view(mine, R.id.tv_cache_size) as TextView).text.toString())
        Accounts.click(view(mine, R.id.tv_about))
        val about = TestSupport.next(main, AboutActivity::class.java)
        // With init data present, About shows contactEmail.
        assertEquals(QUtils.initBean!!.contactEmail, about.findViewById<TextView>(R.id.about_tv_email).text.toString())
        // without init data (the start could not reach the server): About has no email, the group
        // link opens nothing, the update check finds none
        val init = QUtils.initBean
        QUtils.initBean = null
        try {
            Accounts.click(view(mine, R.id.tv_about))
            assertEquals("", TestSupport.next(main, AboutActivity::class.java).findViewById<TextView>(R.id.about_tv_email).text.toString())
            // No assertion follows this click: with initBean null it must simply not throw.
            Accounts.click(view(mine, R.id.tv_qq))
            Accounts.click(view(mine, R.id.iv_update))
            Accounts.toast("已经是最新版本")
        } finally { QUtils.initBean = init }
        Accounts.click(view(mine, R.id.tv_clean_up_cache))
        // Confirms the clean-up dialog; cached type-1 books are then gone and the size label is
        // filled in again.
        Accounts.confirm()
        assertTrue(SqlDataUtils.selectAllCacheBook(1).isEmpty())
        assertTrue((view(mine, R.id.tv_cache_size) as TextView).text.isNotEmpty())
        Accounts.click(view(mine, R.id.tv_qq))
        // The group link starts an activity whose URI uses the mqqopensdkapi scheme and ends with
        // the percent-encoded "&k=" plus the group key.
        val qq = shadowOf(main).nextStartedActivity.data!!
        assertEquals("mqqopensdkapi", qq.scheme)
        assertTrue(qq.toString().endsWith("%26k%3D" + StubServer.QQ_GROUP_KEY))
        (view(mine, R.id.sw_button) as SwitchButton).isChecked = false
        assertFalse(CatchUtils.getReadModel())
    }
}
