/*
 * Tests BookReadActivity and the screens it opens against the stub server's book-site pages. The
 * companion runs the start at most once per JVM and builds BookBean titles that point at site
 * paths. It opens the reader and waits until three chapters are listed and the opening chapter has
 * text, which every test builds on. started and popupClick follow the reader out to the activities
 * and popups it opens, and tap turns pages by touching the page view. Loading is asynchronous, so
 * most checks poll with TestSupport.waitUntil.
 */
package com.talnodex.yuelai

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.bean.FontsBean
import com.talnodex.yuelai.read.bean.ReadConfig
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.activity.ChapterDirActivity
import com.talnodex.yuelai.ui.activity.FontsDownloadActivity
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timerTask

/** The novel reader against the stub book site: reading, catalogue and bookmarks, whole-book download, fonts, ads and the shelf. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @After
    fun settle() = TestSupport.settle()

    companion object {
        const val NAME = "青云志异"

        /** Runs the start once per JVM so the rules and init are in memory; the main screen stays registered. */
        fun startApp() {
            TestSupport.server
            // Rules already loaded and the main handler registered mean an earlier test ran the
            // start in this JVM, so it is skipped.
            if (CatchUtils.mRuleList.isNotEmpty() && QUtils.handlers["main"] != null) return
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            // Answers the permission request so the start can go on to MainActivity.
            TestSupport.answerPermissions(start)
            TestSupport.next(start, MainActivity::class.java)
            TestSupport.waitUntil { CatchUtils.mRuleList.isNotEmpty() }
        }

        /** A title of a book site as the details screen hands it on: by default the first title of the first site. */
        fun book(name: String = NAME, webId: Int = 101, path: String = "b1/book/1/") = BookBean().apply {
            this.name = name
            web_id = webId
            // baseUrl holds the API path "/appv1/"; swapping it for "/site/" plus the path points
            // at book pages on the same server, for example "b1/book/1/" gives
            // ".../site/b1/book/1/".
            chapter_list_url = TestSupport.server.baseUrl().replace("/appv1/", "/site/$path")
        }

        /** Opens the reader on [book], as the details screen does, until the chapter it opens at has its text. */
        fun openReader(book: BookBean = book()): BookReadActivity = readerController(book).get()

        fun readerController(book: BookBean = book()): ActivityController<BookReadActivity> {
            startApp()
            val intent = Intent(RuntimeEnvironment.getApplication(), BookReadActivity::class.java).putExtra("book", book)
            val controller = Robolectric.buildActivity(BookReadActivity::class.java, intent).setup()
            val reader = controller.get()
            // Waits on the chapter at book.chapter_index, so a book saved at chapter 2 waits for
            // chapter 2's text, not chapter 0's.
            TestSupport.waitUntil { reader.mChapterList.size == 3 && reader.mChapterList[book.chapter_index].text.isNotEmpty() }
            return controller
        }

        // Each nextStartedActivity call pops one intent, and intents for other classes are
        // dropped, so this returns the first started intent of the given type.
        fun <T : Activity> started(from: Activity, type: Class<T>): Intent {
            var intent: Intent? = null
            TestSupport.waitUntil {
                val next = shadowOf(from).nextStartedActivity
                if (next?.component?.className == type.name) intent = next
                intent != null
            }
            return intent!!
        }

        fun popupClick(id: Int) {
            // Clicks inside the most recent popup, then idles so the popup's action runs.
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
            TestSupport.idle()
        }
    }

    /** Taps the page view at [at] of the screen's width: the right third turns on, the left third back. */
    private fun tap(reader: BookReadActivity, at: Float) {
        val w = reader.findViewById<View>(R.id.read_widget)
        val x = reader.resources.displayMetrics.widthPixels * at
        // A DOWN and an UP 10 ms apart at the same point, 200 pixels from the top, make one tap.
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200f, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 200f, 0))
        TestSupport.idle()
    }

    @Test
    fun readsJoinedChapterCachesItAndTurnsToNextChapter() {
        val reader = openReader()
        // The first chapter holds the marker of the site's second page, so the two pages were
        // joined into one chapter.
        assertTrue(reader.mChapterList[0].text.contains("（第2页）"))
        reader.findViewById<View>(R.id.book_tv_slide4).performClick()
        assertEquals(ReadConfig.PageMode.PAGE_MODE_NONE, ReadConfig.getPageMode())
        TestSupport.waitUntil { reader.mChapterList[1].text.isNotEmpty() }
        // The place the page view shows: readData already names the preloaded next chapter.
        val draw = reader.drawView
        val shown = mutableListOf(draw.chapterIndex to draw.pageNum)
        // Taps right until the chapter changes; the cap of 10 entries stops a reader that never
        // turns.
        while (draw.chapterIndex == 0 && shown.size < 10) {
            tap(reader, 0.9f)
            shown += draw.chapterIndex to draw.pageNum
        }
        val pages = shown.size - 1
        // With three pages, shown is [(0,1),(0,2),(0,3),(1,1)] and pages is 3, so each tap moves
        // exactly one page and the turn lands on chapter 1 page 1.
        assertEquals((1..pages).map { 0 to it } + (1 to 1), shown)
        tap(reader, 0.1f)
        // One tap back from chapter 1 page 1 lands on the last page of chapter 0.
        assertEquals(0 to pages, draw.chapterIndex to draw.pageNum)
        TestSupport.waitUntil { SqlDataUtils.selectChapterCache(NAME, 0).contains("山门初开") }
    }

    @Test
    fun catalogueChoiceOpensThatChapterAndBookmarkToggles() {
        val reader = openReader()
        // The first click stores a bookmark for chapter 0 of this web_url, and the second removes
        // it; lookup matches on name, web_url and chapter_index.
        reader.findViewById<View>(R.id.tv_bookmark).performClick()
        val mark = BookBean().apply { name = NAME; web_url = reader.readData.web_url; chapter_index = 0 }
        assertTrue(SqlDataUtils.selectBookmarkByName(mark))
        reader.findViewById<View>(R.id.tv_bookmark).performClick()
        assertFalse(SqlDataUtils.selectBookmarkByName(mark))
        reader.findViewById<View>(R.id.book_tv_direct).performClick()
        val request = started(reader, ReadBookChapterActivity::class.java)
        // Robolectric does not launch started activities, so the catalogue is built from the
        // captured intent.
        val catalogue = Robolectric.buildActivity(ReadBookChapterActivity::class.java, request).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val list = catalogue.findViewById<RecyclerView>(R.id.rv_chapter)
        TestSupport.waitUntil { list.childCount == 3 }
        list.getChildAt(2).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(catalogue).resultCode)
        assertEquals(2, shadowOf(catalogue).resultIntent.getIntExtra("chapter_index", 0))
        // Passing the catalogue's result back makes the reader load chapter 2.
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, shadowOf(catalogue).resultIntent)
        TestSupport.waitUntil { reader.mChapterList[2].text.contains("夜渡青河") }
    }

    @Test
    fun wholeBookDownloadCachesEveryChapter() {
        val reader = openReader()
        reader.findViewById<View>(R.id.book_tv_loading).performClick()
        // The download button starts CatchService, carrying the default book's web_id 101.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(101, intent.getIntExtra("web_id", 0))
        // Built from the captured intent and given one start command, as the system would.
        val service = Robolectric.buildService(CatchService::class.java, intent).create().startCommand(0, 1).get()
        val id = SqlDataUtils.selectCacheByName(NAME).id.toInt()
        TestSupport.waitUntil { SqlDataUtils.selectChapterCacheList(id).all { it.c_state == 1 } }
        assertTrue(SqlDataUtils.selectChapterCache(NAME, 2).contains("夜渡青河"))
        // The system restarts the sticky service with no intent.
        service.onStartCommand(null, 0, 2)
    }

    @Test
    fun failedChapterRetryRestartsDownloadWithSite() {
        openReader().findViewById<View>(R.id.book_tv_loading).performClick()
        // Clears the start from the button, so the next started service can only be the retry.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        val main = QUtils.handlers["main"]!!
        // Message 3007 with arg1 1, arg2 2 and the title as obj; the test expects the download to
        // start again with that title and web_id 101.
        main.sendMessage(Message.obtain(main, 3007, 1, 2, NAME))
        TestSupport.idle()
        val retry = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(NAME, retry.getStringExtra("name"))
        assertEquals(101, retry.getIntExtra("web_id", 0))
    }

    @Test
    fun downloadedFontIsAppliedToReader() {
        val reader = openReader()
        reader.findViewById<View>(R.id.change_typeface).performClick()
        val request = started(reader, FontsDownloadActivity::class.java)
        val fonts = Robolectric.buildActivity(FontsDownloadActivity::class.java, request).setup().get()
        val grid = fonts.findViewById<GridView>(R.id.gr_layout)
        TestSupport.waitUntil { grid.childCount > 1 }
        val name = grid.adapter.getItem(1).let { (it as FontsBean).name }
        grid.getChildAt(1).findViewById<View>(com.sjm.xiaodethird.R.id.bt_download).performClick()
        // The file must exist and be non-empty, and the button must show the use label, before the
        // second click applies the font.
        TestSupport.waitUntil { File(QUtils.getFontPath(fonts, name)).length() > 0 && (grid.getChildAt(1).findViewById<TextView>(R.id.bt_download)).text == "使用" }
        grid.getChildAt(1).findViewById<View>(R.id.bt_download).performClick()
        // Applying stores the font name as the typeface and returns RESULT_OK.
        assertEquals(name, ReadConfig.getTypeface())
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).resultCode)
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, null)
    }

    @Test
    fun historyOfTheSameTitleOnAnotherSiteDoesNotSwallowThisOne() {
        // A history row of the same title on site 102; after the reader on site 101 closes, both
        // rows must remain, one per web_id.
        SqlDataUtils.addReadHistory(BookBean().apply { name = NAME; web_id = 102; book_read_type = 1 })
        val reader = openReader()
        reader.finish()
        assertEquals(listOf(101, 102), SqlDataUtils.selectReadHistory("1").filter { it.name == NAME }.map { it.web_id }.sorted())
    }

    @Test
    fun failedFontDownloadIsOfferedAgainAndInUseCellTakesNoOtherAction() {
        val reader = openReader()
        reader.findViewById<View>(R.id.change_typeface).performClick()
        val fonts = Robolectric.buildActivity(FontsDownloadActivity::class.java, started(reader, FontsDownloadActivity::class.java)).setup().get()
        val grid = fonts.findViewById<GridView>(R.id.gr_layout)
        TestSupport.waitUntil { grid.childCount == 3 }
        fun button(i: Int) = grid.getChildAt(i).findViewById<TextView>(R.id.bt_download)
        // the last font's server cannot be reached
        val font = grid.adapter.getItem(2) as FontsBean
        // With the local file gone and its URL on port 1 of localhost, the test expects the
        // download to fail.
        File(QUtils.getFontPath(fonts, font.name)).delete()
        font.downurl = "http://127.0.0.1:1/none.ttf"
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
        TestSupport.waitUntil { button(2).text == "下载" }
        button(2).performClick()
        // During the attempt the button shows the in-progress label, returns to the download label
        // after the failure, and no file is left behind.
        assertEquals("下载中", button(2).text)
        TestSupport.waitUntil { button(2).text == "下载" }
        assertFalse(File(QUtils.getFontPath(fonts, font.name)).exists())
        // the cell of a download row drawn again for the font in use
        val inUse = (0..2).first { button(it).text == "使用中" }
        // Binds the view at position 2 to the font in use; clicking it must keep the in-use label
        // and leave the screen open.
        grid.adapter.getView(inUse, grid.getChildAt(2), grid)
        button(2).performClick()
        assertEquals("使用中", button(2).text)
        assertFalse(fonts.isFinishing)
    }

    @Test
    fun rewardVideoRemovesAdsAndLeavingAddsToShelf() {
        val reader = openReader()
        // No ad-free time has been stored at this point.
        assertEquals(0L, CatchUtils.getAdTime())
        reader.findViewById<View>(R.id.remove_ad).performClick()
        // Confirming plays the reward video; the wait ends once an ad-free time is stored, after
        // which readIsAd is false.
        popupClick(R.id.dialog_confirm)
        TestSupport.waitUntil { CatchUtils.getAdTime() > 0 }
        assertFalse(reader.readIsAd)
        ShelfSteps.login(reader)
        reader.findViewById<View>(R.id.tv_book_back).performClick()
        // Leaving offers the shelf; choosing it saves the book with type 1 and finishes the
        // reader.
        popupClick(R.id.dialogShelf_tv_addShelf)
        assertTrue(SqlDataUtils.selectBookIsNot(NAME, 1))
        assertTrue(reader.isFinishing)
        // Logged in, the book also joins the account's shelf on the server.
        ShelfSteps.waitFor {
            // Fetches page 1 of the account's bookcase from the server and looks for the title.
            ShelfSteps.fetch<BaseBean<BookBean>> { RClient.getImpl(reader, false).getBookCases(mapOf("page" to 1), it) }.list!!.any { it.name == NAME }
        }
    }

    @Test
    fun chapterEndStaysOnItsLastPageGoingForwardAndBack() {
        CatchUtils.lookAdTime(Date().time / 1000) // a video was just watched: no ad page after a chapter
        val reader = openReader()
        reader.findViewById<View>(R.id.book_tv_slide4).performClick()
        // Six font-size steps make the first chapter span several pages.
        repeat(6) { reader.findViewById<View>(R.id.book_tv_tvSizePlus).performClick() } // a chapter of several pages
        TestSupport.waitUntil { reader.mChapterList[1].text.isNotEmpty() }
        val draw = reader.drawView
        var last = draw.readText
        // last keeps the text of the final chapter-0 page shown before the turn; up to 10 taps.
        for (turn in 1..10) {
            if (draw.chapterIndex != 0) break
            last = draw.readText
            tap(reader, 0.9f)
        }
        assertEquals(1, draw.chapterIndex)
        tap(reader, 0.1f)
        // Going back from chapter 1 shows that same final page.
        assertEquals(0 to last, draw.chapterIndex to draw.readText)
        // A text that does not end in a line break keeps its final character.
        assertEquals(listOf("山门初开。"), draw.calculate("山门初开。", "第1章 山门初开").firstLines)
    }

    @Test
    fun chapterBarAndButtonsStayInsideBookAndAutoReadEndsWithScreen() {
        val controller = readerController()
        val reader = controller.get()
        reader.findViewById<View>(R.id.book_tv_slide4).performClick()
        TestSupport.waitUntil { reader.mChapterList[1].text.isNotEmpty() }
        val bar = reader.findViewById<SeekBar>(R.id.sb_chapter_plan)
        bar.progress = bar.max // dragged to its right end
        // No assertion follows: with the bar at its end, the tap must not throw.
        tap(reader, 0.9f)
        // "Previous chapter" on the first chapter stays there.
        reader.findViewById<View>(R.id.tv_top_chapter).performClick()
        assertEquals(0, reader.readData.chapter_index)
        // Auto-read running when the screen goes: its timers go with it.
        reader.findViewById<View>(R.id.tv_voluntarily_read).performClick()
        controller.pause().stop().destroy()
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // the throws prove that destroying the screen cancelled both timers.
        for (timer in listOf(reader.mTimer!!, reader.mProTimer!!)) {
            assertThrows(IllegalStateException::class.java) { timer.schedule(timerTask {}, 60000) }
        }
        // Opened again, the chapters come from the cache.
        TestSupport.waitUntil { SqlDataUtils.selectChapterCacheList(SqlDataUtils.selectCacheByName(NAME).id.toInt()).size == 3 }
        val again = openReader().findViewById<SeekBar>(R.id.sb_chapter_plan)
        again.progress = again.max
    }

    @Test
    fun bookSavedAtLaterChapterOpensItAndChapterListKeepsOneRowEach() {
        // The second site's book 3, saved at chapter 2; the reader must open there with that
        // chapter's text.
        val book = book("星河旧梦", 102, "b2/book/3/").apply { chapter_index = 2 }
        assertTrue(openReader(book).mChapterList[2].text.contains("归途"))
        val cache = SqlDataUtils.selectCacheByName(book.name).id.toInt()
        TestSupport.waitUntil { SqlDataUtils.selectChapterCacheList(cache).size == 3 }
        val intent = Intent(RuntimeEnvironment.getApplication(), ChapterDirActivity::class.java).putExtra("type", "book").putExtra("data", book)
        val dir = Robolectric.buildActivity(ChapterDirActivity::class.java, intent).setup().get()
        TestSupport.waitUntil { dir.findViewById<View>(R.id.iv_load).visibility == View.GONE }
        // After the loader hides, the directory lists three chapters, and the cache still holds
        // three rows, not duplicates.
        assertEquals(3, dir.mChapterList.size)
        assertEquals(3, SqlDataUtils.selectChapterCacheList(cache).size)
    }

    @Test
    fun catalogueComesBackAfterRecreationAndReportsUnreachableList() {
        startApp()
        fun catalogue(book: BookBean) = Robolectric.buildActivity(ReadBookChapterActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ReadBookChapterActivity::class.java).putExtra("data", book).putExtra("type", "book")).setup()
        // The list must fill with three rows after the activity is recreated.
        val list = catalogue(book()).recreate().get().findViewById<RecyclerView>(R.id.rv_chapter)
        ShelfSteps.waitFor { list.childCount == 3 }
        // The test expects "b1/book/9/" to fail, so the catalogue shows the list-error toast.
        catalogue(book(path = "b1/book/9/"))
        ShelfSteps.waitFor { ShadowToast.getTextOfLatestToast() == "获取列表异常" }
    }
}
