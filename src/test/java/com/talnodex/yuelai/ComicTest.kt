/*
 * Robolectric tests of the comic reader and the download service, run against the stub sites. Each
 * reading test goes through open, which starts the main screen with ShelfSteps and opens
 * ComicReadActivity on 猫侠传 from site 201. open then waits until two chapters and their six images
 * are cached and shown. Results are read from the reader's adapter, from the SqlDataUtils cache,
 * and from the stub server through ShelfSteps.fetch. Loading and uploading happen off the test
 * thread, so checks wait through ShelfSteps.waitFor, and TestSupport.settle runs after every test.
 */
package com.talnodex.yuelai

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.services.ComicDownloadService
import com.talnodex.yuelai.ui.activity.ReadBookChapterActivity
import com.talnodex.yuelai.ui.activity.WebsiteListActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Reading a comic, downloading it, and the reward video that removes ads. */
@RunWith(RobolectricTestRunner::class)
class ComicTest {
    @After
    fun settle() = TestSupport.settle()

    /**
     * before runs after the main screen starts and before the reader is built, so a test can seed
     * the cache the reader will find.
     */
    private fun open(before: () -> Unit = {}): ComicReadActivity {
        ShelfSteps.startMain()
        before()
        val comic = BookBean().apply { name = "猫侠传"; web_id = 201 }
        val reader = Robolectric.buildActivity(ComicReadActivity::class.java, Intent().putExtra("comic", comic)).setup().get()
        // the first chapter's three images, then the second chapter loaded after them
        ShelfSteps.waitFor { reader.mComicAdapter.itemCount == 6 && chapters().size == 2 && chapters().all { SqlDataUtils.getComicImg(it.id.toInt()).image!!.size == 3 } }
        return reader
    }

    /**
     * The chapter list of the cached book found by name with type 2.
     */
    private fun chapters(): List<Chapter> = SqlDataUtils.selectChapterCacheList(SqlDataUtils.selectCacheByName("猫侠传", 2).id.toInt())

    /**
     * Keeps the part after "/img/", so the stub host drops out: ".../img/1/2/3.png" becomes
     * "1/2/3.png".
     */
    private fun shown(reader: ComicReadActivity) = reader.mComicAdapter.mData!!.map { it.substringAfter("/img/") }

    /** The list's scroll coming to rest, as the reader's scroll listener hears it. */
    private fun scrollComesToRest(reader: ComicReadActivity) =
        reader.recyclerScroll.onScrollStateChanged(reader.findViewById(R.id.comic_recyclerview), RecyclerView.SCROLL_STATE_IDLE)

    /** A finger pulling the list down from its top, far enough to ask for the previous chapter. */
    private fun pullDown(reader: ComicReadActivity) {
        val list = reader.findViewById<View>(R.id.comic_recyclerview)
        // A drag at x 50 from y 100 down to y 500, a 400-pixel pull, fed straight to the list's
        // onTouchEvent; every event has time 0.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)) {
            list.onTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        }
    }

    /**
     * The resource id the left compound drawable was created from, which tells the two bookmark
     * icons apart.
     */
    private fun markIcon(reader: ComicReadActivity) =
        shadowOf(reader.findViewById<TextView>(R.id.tv_comicmark).compoundDrawables[0]).createdFromResId

    @Test
    fun readsChaptersFromRuleAndImagesFromParseService() {
        val reader = open()
        assertEquals(listOf("第1话 出门", "第2话 屋顶"), chapters().map { it.name })
        // Chapter one's three images come first, followed by chapter two's, which the first load
        // appends.
        assertEquals(listOf("1/1/1.png", "1/1/2.png", "1/1/3.png", "1/2/1.png", "1/2/2.png", "1/2/3.png"), shown(reader))
        reader.findViewById<View>(R.id.iv_down_chapter).performClick()
        // The next-chapter button replaces the list, so chapter two comes first.
        ShelfSteps.waitFor { shown(reader).first() == "1/2/1.png" }
        reader.findViewById<View>(R.id.iv_down_chapter).performClick()
        // At the last chapter the button only shows a toast, and it shows at once.
        assertEquals("已经是最后一话了", ShadowToast.getTextOfLatestToast())
        reader.findViewById<View>(R.id.iv_top_chapter).performClick()
        ShelfSteps.waitFor { shown(reader).first() == "1/1/1.png" }
    }

    @Test
    fun scrollPullAndMenuFollowTheChapterRead() {
        val reader = open()
        // the menu opens with the reader; a settled scroll closes it and the next tap opens it again
        scrollComesToRest(reader)
        assertEquals(View.GONE, reader.findViewById<View>(R.id.top_title_layout).visibility)
        reader.findViewById<View>(R.id.root_layout).performClick()
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.top_title_layout).visibility)
        // the second and last chapter is bookmarked, then a pull from its top brings back the first
        reader.findViewById<View>(R.id.iv_down_chapter).performClick()
        ShelfSteps.waitFor { shown(reader).first() == "1/2/1.png" }
        reader.findViewById<View>(R.id.tv_comicmark).performClick()
        pullDown(reader)
        // After the pull, the list holds chapter one alone.
        ShelfSteps.waitFor { shown(reader) == listOf("1/1/1.png", "1/1/2.png", "1/1/3.png") }
        scrollComesToRest(reader)
        // icon_bookmark_add is shown for chapter one, which has no bookmark; icon_bookmark_minus
        // is shown below for chapter two, which has one.
        assertEquals(R.mipmap.icon_bookmark_add, markIcon(reader))
        // back on the last chapter, a settled scroll shows its bookmark
        reader.findViewById<View>(R.id.iv_down_chapter).performClick()
        ShelfSteps.waitFor { shown(reader).first() == "1/2/1.png" }
        scrollComesToRest(reader)
        assertEquals(R.mipmap.icon_bookmark_minus, markIcon(reader))
    }

    @Test
    fun catalogueBookmarkSourceAndWebMode() {
        val reader = open()
        reader.findViewById<View>(R.id.comic_tv_direct).performClick()
        val catalogue = shadowOf(reader).nextStartedActivityForResult
        assertEquals(ReadBookChapterActivity::class.java.name, catalogue.intent.component!!.className)
        // The catalogue is answered by hand, and chapter_index 1 is the second chapter, which then
        // fills the list alone.
        shadowOf(reader).receiveResult(catalogue.intent, Activity.RESULT_OK, Intent().putExtra("chapter_index", 1))
        ShelfSteps.waitFor { shown(reader) == listOf("1/2/1.png", "1/2/2.png", "1/2/3.png") }
        reader.findViewById<View>(R.id.tv_comicmark).performClick()
        assertEquals("添加书签成功!", ShadowToast.getTextOfLatestToast())
        // The bookmark is found by name, chapter index and the url of site 201's comic rule.
        val mark = BookBean().apply { name = "猫侠传"; chapter_index = 1; web_url = CatchUtils.getOneRule(201, "comic").url }
        assertTrue(SqlDataUtils.selectBookmarkByName(mark))
        reader.findViewById<View>(R.id.tv_comic_change_source).performClick()
        val source = shadowOf(reader).nextStartedActivityForResult.intent
        assertEquals(WebsiteListActivity::class.java.name, source.component!!.className)
        // The source list is opened for comic sites.
        assertEquals("comic", source.getStringExtra("type"))
        reader.findViewById<View>(R.id.comic_web_change).performClick()
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.comic_web_read).visibility)
    }

    @Test
    fun leavingAddsToShelfAndUploadsHistory() {
        val reader = open()
        // The reader is logged in so that leaving uploads both the history and the shelf.
        ShelfSteps.login(reader)
        reader.findViewById<View>(R.id.comic_tv_back).performClick()
        // Back opens the shelf popup, and choosing add finishes the reader.
        ShelfSteps.clickInPopup(R.id.dialogShelf_tv_addShelf)
        assertTrue(reader.isFinishing)
        assertTrue(SqlDataUtils.selectBookIsNot("猫侠传", 2))
        assertTrue(SqlDataUtils.selectReadHistory("2").any { it.name == "猫侠传" })
        // Each list is fetched through the same client the app uses, and each must hold exactly
        // the one comic.
        for (list in listOf(RClient.getImpl(reader, false)::getComicRead, RClient.getImpl(reader, false)::getComicCases)) {
            // the reader sends these on its own, so the server may take them after the test asks
            ShelfSteps.waitFor { ShelfSteps.fetch<BaseBean<BookBean>> { list(mapOf("page" to 1), it) }.list!!.map { it.name } == listOf("猫侠传") }
        }
    }

    @Test
    fun leavingWithoutAddingUploadsOnlyTheHistory() {
        val reader = open()
        ShelfSteps.login(reader)
        reader.findViewById<View>(R.id.comic_tv_back).performClick()
        ShelfSteps.clickInPopup(R.id.dialogShelf_tv_cancel)
        assertTrue(reader.isFinishing)
        val api = RClient.getImpl(reader, false)
        ShelfSteps.waitFor { ShelfSteps.fetch<BaseBean<BookBean>> { api.getComicRead(mapOf("page" to 1), it) }.list!!.map { it.name } == listOf("猫侠传") }
        TestSupport.settle()
        // orEmpty lets a missing list count as empty.
        assertEquals(listOf<String>(), ShelfSteps.fetch<BaseBean<BookBean>> { api.getComicCases(mapOf("page" to 1), it) }.list.orEmpty().map { it.name })
    }

    @Test
    fun aComicCachedFromAnotherSiteIsReadAgainFromItsRule() {
        // cached when it was read on another site; this reading takes its chapters from site 201 again
        open { SqlDataUtils.addCacheBook(BookBean().apply { name = "猫侠传"; web_id = 202; web_url = "旧漫画站"; book_read_type = 2 }) }
        assertEquals(201, SqlDataUtils.selectCacheByName("猫侠传", 2).web_id)
    }

    @Test
    fun downloadStoresEachChapterInTurn() {
        val reader = open()
        reader.findViewById<View>(R.id.comic_tv_load).performClick()
        val intent = shadowOf(reader).nextStartedService
        assertEquals(ComicDownloadService::class.java.name, intent.component!!.className)
        // Robolectric records the service start without running it, so the test builds the service
        // and sends each start command itself.
        val service = Robolectric.buildService(ComicDownloadService::class.java, intent).create().get()
        service.onStartCommand(intent, 0, 1)
        // Chapters are stored one per start command, and the first command completes chapter one.
        ShelfSteps.waitFor { chapters()[0].c_state == 1 }
        val notifications = shadowOf(reader.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertTrue(notifications.isNotEmpty())
        // A further service start is recorded; the second command below stands for it and
        // completes chapter two.
        ShelfSteps.waitFor { shadowOf(service).nextStartedService != null }
        service.onStartCommand(intent, 0, 2)
        ShelfSteps.waitFor { chapters()[1].c_state == 1 }
    }

    @Test
    fun downloadGoesOnAfterASingleImageChapter() {
        ShelfSteps.startMain()
        // a comic cached as the reader stores it, with one chapter of one image
        val book = SqlDataUtils.addCacheBook(BookBean().apply { name = "一页漫画"; web_id = 201; web_url = "本地漫画"; book_read_type = 2 })
        val chapter = SqlDataUtils.addCacheList(ChapterCacheBean().apply { b_id = book; url = ShelfSteps.site("c1") + "/comic/1/1.html"; c_name = "第1话" }).toInt()
        SqlDataUtils.addComicImg(ComicBean().apply { mid = book; zid = chapter; comicPic = ShelfSteps.site("c1") + "/img/1/1/1.png" })
        SqlDataUtils.updateComicChapterState(chapter, "1")
        // The service is pointed at the book by its name alone.
        val intent = Intent().putExtra("name", "一页漫画")
        val service = Robolectric.buildService(ComicDownloadService::class.java, intent).create().get()
        service.onStartCommand(intent, 0, 1)
        ShelfSteps.waitFor { SqlDataUtils.selectChapterCacheList(book)[0].c_state == 1 }
        // A further start request shows the service moved on after the single-image chapter.
        ShelfSteps.waitFor { shadowOf(service).nextStartedService != null }
    }

    @Test
    fun rewardVideoRemovesTheAds() {
        val reader = open()
        // The cancel-ad button is awaited because it appears some time after the reader opens.
        ShelfSteps.waitFor { reader.findViewById<View>(R.id.tv_cancel_ad).visibility == View.VISIBLE }
        reader.findViewById<View>(R.id.tv_cancel_ad).performClick()
        ShelfSteps.clickInPopup(R.id.dialog_confirm)
        // A stored ad time above zero marks the reward as granted, and the button is then hidden.
        ShelfSteps.waitFor { CatchUtils.getAdTime() > 0 }
        assertEquals("看视频完成~!", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, reader.findViewById<View>(R.id.tv_cancel_ad).visibility)
    }
}
