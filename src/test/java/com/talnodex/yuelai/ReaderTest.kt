package com.talnodex.yuelai

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.read.bean.ReadConfig
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.activity.FontsDownloadActivity
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** J22–J24, J26 and the novel side of J29: the reader against the stub book site. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @After
    fun settle() = TestSupport.settle()

    companion object {
        const val NAME = "青云志异"

        /** Runs the start once per JVM so the rules and init are in memory; the main screen stays registered. */
        fun startApp() {
            TestSupport.server
            if (CatchUtils.mRuleList.isNotEmpty() && QUtils.handlers["main"] != null) return
            val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            TestSupport.answerPermissions(start)
            TestSupport.next(start, MainActivity::class.java)
            TestSupport.waitUntil { CatchUtils.mRuleList.isNotEmpty() }
        }

        /** Opens the reader on the first title of the first book site, as the details screen does. */
        fun openReader(): BookReadActivity {
            startApp()
            val book = BookBean().apply {
                name = NAME
                web_id = 101
                chapter_list_url = TestSupport.server.baseUrl().replace("/appv1/", "/site/b1/book/1/")
            }
            val intent = Intent(RuntimeEnvironment.getApplication(), BookReadActivity::class.java).putExtra("book", book)
            val reader = Robolectric.buildActivity(BookReadActivity::class.java, intent).setup().get()
            TestSupport.waitUntil { reader.mChapterList.size == 3 && reader.mChapterList[0].text.isNotEmpty() }
            return reader
        }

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
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
            TestSupport.idle()
        }
    }

    /** Taps the page view at [at] of the screen's width: the right third turns on, the left third back. */
    private fun tap(reader: BookReadActivity, at: Float) {
        val w = reader.findViewById<View>(R.id.read_widget)
        val x = reader.resources.displayMetrics.widthPixels * at
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200f, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 200f, 0))
        TestSupport.idle()
    }

    @Test
    fun readsJoinedChapterCachesItAndTurnsToNextChapter() {
        val reader = openReader()
        assertTrue(reader.mChapterList[0].text.contains("（第2页）"))
        reader.findViewById<View>(R.id.book_tv_slide4).performClick()
        assertEquals(ReadConfig.PageMode.PAGE_MODE_NONE, ReadConfig.getPageMode())
        TestSupport.waitUntil { reader.mChapterList[1].text.isNotEmpty() }
        // The place the page view shows: readData already names the preloaded next chapter.
        val draw = reader.drawView
        val shown = mutableListOf(draw.chapterIndex to draw.pageNum)
        while (draw.chapterIndex == 0 && shown.size < 10) {
            tap(reader, 0.9f)
            shown += draw.chapterIndex to draw.pageNum
        }
        val pages = shown.size - 1
        assertEquals((1..pages).map { 0 to it } + (1 to 1), shown)
        tap(reader, 0.1f)
        assertEquals(0 to pages, draw.chapterIndex to draw.pageNum)
        TestSupport.waitUntil { SqlDataUtils.selectChapterCache(NAME, 0).contains("山门初开") }
    }

    @Test
    fun catalogueChoiceOpensThatChapterAndBookmarkToggles() {
        val reader = openReader()
        reader.findViewById<View>(R.id.tv_bookmark).performClick()
        val mark = BookBean().apply { name = NAME; web_url = reader.readData.web_url; chapter_index = 0 }
        assertTrue(SqlDataUtils.selectBookmarkByName(mark))
        reader.findViewById<View>(R.id.tv_bookmark).performClick()
        assertFalse(SqlDataUtils.selectBookmarkByName(mark))
        reader.findViewById<View>(R.id.book_tv_direct).performClick()
        val request = started(reader, ReadBookChapterActivity::class.java)
        val catalogue = Robolectric.buildActivity(ReadBookChapterActivity::class.java, request).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val list = catalogue.findViewById<RecyclerView>(R.id.rv_chapter)
        TestSupport.waitUntil { list.childCount == 3 }
        list.getChildAt(2).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(catalogue).resultCode)
        assertEquals(2, shadowOf(catalogue).resultIntent.getIntExtra("chapter_index", 0))
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, shadowOf(catalogue).resultIntent)
        TestSupport.waitUntil { reader.mChapterList[2].text.contains("夜渡青河") }
    }

    @Test
    fun wholeBookDownloadCachesEveryChapter() {
        val reader = openReader()
        reader.findViewById<View>(R.id.book_tv_loading).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(101, intent.getIntExtra("web_id", 0))
        Robolectric.buildService(CatchService::class.java, intent).create().startCommand(0, 1)
        val id = SqlDataUtils.selectCacheByName(NAME).id.toInt()
        TestSupport.waitUntil { SqlDataUtils.selectChapterCacheList(id).all { it.c_state == 1 } }
        assertTrue(SqlDataUtils.selectChapterCache(NAME, 2).contains("夜渡青河"))
    }

    @Test
    fun failedChapterRetryRestartsDownloadWithSite() {
        openReader().findViewById<View>(R.id.book_tv_loading).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        val main = QUtils.handlers["main"] as Handler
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
        val name = grid.adapter.getItem(1).let { (it as com.talnodex.yuelai.bean.FontsBean).name }
        grid.getChildAt(1).findViewById<View>(com.sjm.xiaodethird.R.id.bt_download).performClick()
        TestSupport.waitUntil { File(QUtils.getFontPath(fonts, name)).length() > 0 && (grid.getChildAt(1).findViewById<android.widget.TextView>(R.id.bt_download)).text == "使用" }
        grid.getChildAt(1).findViewById<View>(R.id.bt_download).performClick()
        assertEquals(name, ReadConfig.getTypeface())
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).resultCode)
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, null)
    }

    @Test
    fun historyOfTheSameTitleOnAnotherSiteDoesNotSwallowThisOne() {
        SqlDataUtils.addReadHistory(BookBean().apply { name = NAME; web_id = 102; book_read_type = 1 })
        val reader = openReader()
        reader.finish()
        assertEquals(listOf(101, 102), SqlDataUtils.selectReadHistory("1").filter { it.name == NAME }.map { it.web_id }.sorted())
    }

    @Test
    fun rewardVideoRemovesAdsAndLeavingAddsToShelf() {
        val reader = openReader()
        assertEquals(0L, CatchUtils.getAdTime())
        reader.findViewById<View>(R.id.remove_ad).performClick()
        popupClick(R.id.dialog_confirm)
        TestSupport.waitUntil { CatchUtils.getAdTime() > 0 }
        assertFalse(reader.readIsAd)
        reader.findViewById<View>(R.id.tv_book_back).performClick()
        popupClick(R.id.dialogShelf_tv_addShelf)
        assertTrue(SqlDataUtils.selectBookIsNot(NAME, 1))
        assertTrue(reader.isFinishing)
    }
}
