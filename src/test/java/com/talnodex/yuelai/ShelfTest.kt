/*
 * Drives the shelf screens under Robolectric against the shared stub server, with ShelfSteps
 * holding the steps that the shelf and comic tests share. Each test first calls startMain, which
 * goes through the launcher to MainActivity and waits for the rule lists. It then seeds
 * favourites, either locally through SqlDataUtils.addShelf or on the server through RClient calls
 * that fetch turns into plain return values. Next it opens a shelf page through shelfPage and acts
 * on rows that item lays out. Checks read the intents the clicks start, the rows shown and the
 * local shelf tables, which selectShelf keys by "1", "2" and "3".
 */
package com.talnodex.yuelai

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.ui.activity.InviteFriendsActivity
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.ShelfMangerActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.adapter.ShelfFragmentAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.fragment.FragmentShelf
import com.talnodex.yuelai.ui.fragment.FragmentShelfBook
import com.talnodex.yuelai.ui.fragment.FragmentShelfVideo
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Steps shared by the shelf and comic tests: the start, a login, popups and list items. */
object ShelfSteps {
    /**
     * The stub server's port is only known once TestSupport.server has started it, so each URL is
     * built when it is needed.
     */
    fun site(key: String) = "http://127.0.0.1:${TestSupport.server.port()}/site/$key"

    /** Runs the main looper with its clock moving, so posted delays come due, until [done]. */
    fun waitFor(done: () -> Boolean) = TestSupport.waitUntil {
        // Each round moves the looper clock on by 100 ms and then polls, while
        // TestSupport.waitUntil still gives up after 15 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done()
    }

    /**
     * Returns MainActivity only once both CatchUtils.mRuleList and mComicRuleList hold entries.
     */
    fun startMain(): MainActivity {
        // Reading the lazy server starts it once per JVM and sets api.base_url, which must happen
        // before StartActivity is built.
        TestSupport.server
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Reports each requested permission as it stands, and does nothing if the launcher asked
        // for none.
        TestSupport.answerPermissions(start)
        val main = TestSupport.next(start, MainActivity::class.java)
        waitFor { CatchUtils.mRuleList.isNotEmpty() && CatchUtils.mComicRuleList.isNotEmpty() }
        return main
    }

    /** A new account registered on the server, then logged in through the login screen. */
    fun login(from: Activity) {
        // The number is "139" plus the last eight digits of nanoTime, zero-padded: nanoTime
        // 123456789012 gives "13956789012". Each call gets a fresh account this way.
        val tel = "139" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        // Registers directly through the backend, so only the login screen itself is exercised in
        // the UI.
        fetch<User> { RClient.getImpl(from, false).userRegister(mapOf("tel" to tel, "pass" to "123456", "email" to "t@yuelai.local"), it) }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_et_phone).setText(tel)
        login.findViewById<EditText>(R.id.login_et_pwd).setText("123456")
        login.findViewById<View>(R.id.login_tv_submit).performClick()
        // The login reply comes through the main looper, so waitFor has to run it before
        // QUtils.user shows the login.
        waitFor { QUtils.user.isLogin }
    }

    /** The reply of a backend call made with the callback handed in; a refusal fails the test. */
    fun <T> fetch(call: (ResponseCallBack<T>) -> Unit): T {
        // A success that carries null leaves reply null, so waitFor runs until it times out.
        var reply: T? = null
        call(object : ResponseCallBack<T> {
            override fun success(resultBean: T?) { reply = resultBean }
            // The fail callback throws from inside the callback, which ends the wait with the
            // server's message.
            override fun fail(msg: String?) = throw AssertionError(msg)
        })
        waitFor { reply != null }
        return reply!!
    }

    /** Clicks the view [id] in the topmost window holding it (the app's popups). */
    fun clickInPopup(id: Int) {
        // windowViews lists windows in the order they were added, so the reversed list puts the
        // newest popup first. firstNotNullOf throws if no window holds the id.
        WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOf { it.findViewById<View>(id) }.performClick()
    }

    /**
     * An unattached RecyclerView binds no rows, so it is measured and laid out at 1080x1920 first.
     * Only rows that fit that height get a holder, and a row beyond them fails on the !!.
     */
    fun item(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.itemShelf_root)
    }

    /**
     * The type goes into book_read_type, and the tests pair it with the selectShelf key: 1 with
     * "1", 2 with "2" and 3 with "3".
     */
    fun book(name: String, webId: Int, url: String, type: Int) =
        BookBean().apply { this.name = name; web_id = webId; chapter_list_url = url; book_read_type = type }

    /**
     * Checks the first bottom tab, which shows FragmentShelf, then the page-th class tab. The
     * adapter's fragment for that same index is the one the test waits on.
     */
    fun shelfPage(main: MainActivity, page: Int): BaseFragment {
        val rg = main.findViewById<RadioGroup>(R.id.layout_rg)
        rg.check(rg.getChildAt(0).id)
        val shelf = main.supportFragmentManager.fragments.filterIsInstance<FragmentShelf>().first()
        val tabs = shelf.rootView!!.findViewById<RadioGroup>(R.id.rg_class_view)
        tabs.check(tabs.getChildAt(page).id)
        val shown = (shelf.rootView!!.findViewById<ViewPager>(R.id.vp_pager).adapter as ShelfFragmentAdapter).getItem(page)
        // The pager sets userVisibleHint on its current page, so this wait also confirms the tab
        // switched the pager.
        waitFor { shown.isResumed && shown.userVisibleHint }
        return shown
    }
}

/** The shelf container, the book, comic and video shelves, and the shelf manager. */
@RunWith(RobolectricTestRunner::class)
class ShelfTest {
    /**
     * Shelf fragments and the shelf manager both keep their rows under R.id.recyclerview.
     */
    private fun list(f: BaseFragment) = f.rootView!!.findViewById<RecyclerView>(R.id.recyclerview)

    @Test
    fun shelfTabsAndIconsOpenTheirScreens() {
        val main = ShelfSteps.startMain()
        // Page 1 is the comic shelf, as the "comic" extras below show. Its parent is the container
        // that holds the tab row and icons.
        val shelf = ShelfSteps.shelfPage(main, 1).parentFragment as FragmentShelf
        // With every module on, the tab row holds four tabs.
        assertEquals(4, shelf.rootView!!.findViewById<RadioGroup>(R.id.rg_class_view).childCount)
        val started = mutableListOf<android.content.Intent>()
        // Each click is followed straight away by a read of the next started intent, so started
        // keeps the order of the icons.
        for (icon in listOf(R.id.iv_search, R.id.iv_invite_view, R.id.iv_shelf_manager)) {
            // Spaces each click over a second after the last, the same gap that clickRow in
            // VideoTest waits before its tap.
            Thread.sleep(1100)
            shelf.rootView!!.findViewById<View>(icon).performClick()
            started.add(shadowOf(main).nextStartedActivity)
        }
        assertEquals(WebSearchActivity::class.java.name, started[0].component!!.className)
        // Search and the manager both carry the type of the page in front, which is "comic" here.
        assertEquals("comic", started[0].getStringExtra("type"))
        assertEquals(InviteFriendsActivity::class.java.name, started[1].component!!.className)
        assertEquals(ShelfMangerActivity::class.java.name, started[2].component!!.className)
        assertEquals("comic", started[2].getStringExtra("type"))
    }

    @Test
    fun shelfTabsWithTheNovelModuleOffOpenTheirOwnPages() {
        ShelfSteps.startMain()
        // novels off, so the tabs are comic, video and voice; the video tab was the last one chosen
        QUtils.mModuleSwitch!!.book = 0
        // Reapplies the app params with the novel module switched off. The MainActivity built next
        // reads them.
        CatchUtils.setAppParams(2)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shelf = main.supportFragmentManager.fragments.filterIsInstance<FragmentShelf>().first()
        val pager = shelf.rootView!!.findViewById<ViewPager>(R.id.vp_pager)
        val tabs = shelf.rootView!!.findViewById<RadioGroup>(R.id.rg_class_view)
        // A tab's tag and the pager index differ once the novel page is dropped: the video tab
        // carries tag 2 but sits at pager index 1.
        assertEquals(1, pager.currentItem)
        assertEquals(2, tabs.findViewById<View>(tabs.checkedRadioButtonId).tag)
        tabs.check(tabs.getChildAt(0).id)
        assertEquals(0, pager.currentItem)
        // Choosing tab 0, the comic tab, stores its tag 1 as moduleSite.
        assertEquals(1, CatchUtils.getAppParams().moduleSite)
    }

    @Test
    fun videoShelvesTakeServerFavouritesAndKeepLocalOnesWhenTheServerFails() {
        val main = ShelfSteps.startMain()
        ShelfSteps.login(main)
        val shelves = mutableListOf<BaseFragment>()
        // the voice shelf, then the video shelf, each opens with one more favourite kept only on the server
        for ((page, name) in listOf(3 to "长安故事", 2 to "海边来信")) {
            // Adds the favourite on the server only, so the shelf can show it only after it merges
            // the server list.
            ShelfSteps.fetch<VideoBean> { RClient.getImpl(main, false).getVideoAdd(mapOf("type" to "cases", "web_id" to 301,
                "vod_name" to name, "chapter_url" to ShelfSteps.site("v1") + "/vod/1/"), it) }
            shelves.add(ShelfSteps.shelfPage(main, page))
            // Voice and video favourites share local key "3", and each shelf lists all of them.
            // The first pass waits for 1 row and 1 record, the second for 2 and 2.
            ShelfSteps.waitFor { list(shelves.last()).adapter!!.itemCount == shelves.size && SqlDataUtils.selectShelf("3")!!.size == shelves.size }
        }
        // The comic favourite is local only, so the comic shelf has a row even when its server
        // request fails.
        SqlDataUtils.addShelf(ShelfSteps.book("猫侠传", 201, ShelfSteps.site("c1") + "/comic/1/", 2))
        // the login has expired, so each shelf's server request fails
        QUtils.user.token = "expired"
        // The comic shelf opens after the token is spoiled, so its request fails as well.
        shelves.add(ShelfSteps.shelfPage(main, 1))
        for (page in shelves) {
            // A long click on a row starts the shelf manager. Handing back RESULT_CANCELED runs
            // each shelf's return path.
            ShelfSteps.item(list(page), 0).performLongClick()
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_CANCELED, null)
        }
        // Lets replies still in flight on background threads land inside this test.
        TestSupport.settle()
        // Each list staying visible shows that a failed server request keeps the local rows.
        assertTrue(shelves.all { list(it).visibility == View.VISIBLE })
    }

    @Test
    fun bookShelfChecksNewestChapterAndMergesServerShelf() {
        val main = ShelfSteps.startMain()
        ShelfSteps.login(main)
        // The server holds one book and the local shelf another, both under web_id 101.
        ShelfSteps.fetch<BookBean> { RClient.getImpl(main, false).getBookAdd(mapOf("type" to "cases", "web_id" to 101,
            "book_name" to "江湖夜雨", "chapter_url" to ShelfSteps.site("b1") + "/book/2/"), it) }
        SqlDataUtils.addShelf(ShelfSteps.book("青云志异", 101, ShelfSteps.site("b1") + "/book/1/", 1))
        val page = ShelfSteps.shelfPage(main, 0) as FragmentShelfBook
        // Calls initData directly so that loading starts now, after both favourites exist.
        page.initData()
        // Two rows and two local records together show the server book was merged and saved
        // locally.
        ShelfSteps.waitFor { list(page).adapter!!.itemCount == 2 && SqlDataUtils.selectShelf("1")!!.size == 2 }
        // Rows are looked up by name on every call because the two books' positions are not fixed.
        val local = { (0 until 2).map { ShelfSteps.item(list(page), it) }.first { it.findViewById<TextView>(R.id.itemShelf_tv_name).text == "青云志异" } }
        // The newest-chapter label is filled in from the site's chapter list for book/1, after the
        // merge.
        ShelfSteps.waitFor { local().findViewById<TextView>(R.id.item_new_chapter).text.contains("第3章 夜渡青河") }
        Thread.sleep(1100)
        local().performClick()
        val read = shadowOf(main).nextStartedActivity
        assertEquals(BookReadActivity::class.java.name, read.component!!.className)
        // The reader gets the whole BookBean as a serializable extra.
        assertEquals("青云志异", (read.getSerializableExtra("book") as BookBean).name)
        local().performLongClick()
        // The long click opens the manager with type "book".
        assertEquals("book", shadowOf(main).nextStartedActivity.getStringExtra("type"))
    }

    @Test
    fun videoShelfOpensDetailsAndItsManagerDeletes() {
        val main = ShelfSteps.startMain()
        // A video favourite kept only in the local table, with book_read_type 3.
        SqlDataUtils.addShelf(ShelfSteps.book("长安故事", 301, ShelfSteps.site("v1") + "/vod/1/", 3))
        val page = ShelfSteps.shelfPage(main, 2) as FragmentShelfVideo
        page.initData()
        ShelfSteps.waitFor { list(page).adapter!!.itemCount == 1 }
        Thread.sleep(1100)
        ShelfSteps.item(list(page), 0).performClick()
        val details = shadowOf(main).nextStartedActivity
        assertEquals(VideoDetailsActivity::class.java.name, details.component!!.className)
        // The details screen is opened by name, which comes from the shelf row.
        assertEquals("长安故事", details.getStringExtra("name"))
        ShelfSteps.item(list(page), 0).performLongClick()
        // The manager is built from the intent the long click started, so it gets the same extras.
        val manager = Robolectric.buildActivity(ShelfMangerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(!manager.isFinishing)
        // The login comes after the manager is open and before the delete.
        ShelfSteps.login(main)
        // Selects every row, confirms the popup, then waits for the manager to finish on its own.
        manager.findViewById<View>(R.id.select_all).performClick()
        manager.findViewById<View>(R.id.tv_delete).performClick()
        ShelfSteps.clickInPopup(R.id.dialog_confirm)
        ShelfSteps.waitFor { manager.isFinishing }
        // With every row deleted, the local video shelf is empty.
        assertEquals(0, SqlDataUtils.selectShelf("3")!!.size)
    }

    @Test
    fun managerDeletesSelectedComicHereAndOnServer() {
        val main = ShelfSteps.startMain()
        ShelfSteps.login(main)
        for (name in listOf("猫侠传", "山海奇谭")) {
            // Both comics exist only on the server until the comic shelf merges them.
            ShelfSteps.fetch<ComicBean> { RClient.getImpl(main, false).getComicAdd(mapOf("type" to "cases", "web_id" to 201, "comic_name" to name), it) }
        }
        val page = ShelfSteps.shelfPage(main, 1)
        page.initData()
        // Two local records show that the merge has saved both server comics.
        ShelfSteps.waitFor { SqlDataUtils.selectShelf("2")!!.size == 2 }
        ShelfSteps.item(list(page), 0).performLongClick()
        val manager = Robolectric.buildActivity(ShelfMangerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // In the manager a plain click selects a single row. Here that is the first row.
        ShelfSteps.item(manager.findViewById(R.id.recyclerview), 0).performClick()
        manager.findViewById<View>(R.id.tv_delete).performClick()
        ShelfSteps.clickInPopup(R.id.dialog_confirm)
        // the label is reset once the server has answered the delete
        ShelfSteps.waitFor { SqlDataUtils.selectShelf("2")!!.size == 1 && manager.findViewById<TextView>(R.id.tv_delete).text == "删除" }
        // Reads the server's comic list back and compares it with the local one, names and order
        // alike. This shows the same comic went from both.
        val server = ShelfSteps.fetch<BaseBean<BookBean>> { RClient.getImpl(main, false).getComicCases(mapOf("page" to 1), it) }
        assertEquals(SqlDataUtils.selectShelf("2")!!.map { it.name }, server.list!!.map { it.name })
    }
}
