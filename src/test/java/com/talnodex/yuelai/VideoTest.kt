/*
 * Covers the video details screen, reached from a search result and from the video shelf, against
 * the stub server. startMain waits until the video rules are loaded. clickRow finds the first view
 * with a click listener in a list, waits out the one-second tap gate and clicks it. playing waits
 * until the VideoView has been handed a URI and returns it. The tests check the episode that
 * plays, the read history and shelf records under key "3", the episode the shelf reopens, and the
 * failure toast when there are no rules or the title is not found.
 */
package com.talnodex.yuelai

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.video.ui.VideoDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Video details from the search and from the video shelf, playing an episode, shelf and history. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private fun startMain(): MainActivity {
        // Clearing any update offer also starts the stub server, and keeps an update dialog off
        // the screen.
        TestSupport.server.setUpdate(0, null)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestSupport.answerPermissions(start)
        val main = TestSupport.next(start, MainActivity::class.java)
        // Searches and the details screen need the video rules, so the wait ends only once they
        // have loaded.
        TestSupport.waitUntil { CatchUtils.mVideoRuleList.isNotEmpty() }
        return main
    }

    /** The first view under [v] that has a click listener (the row of a list). */
    private fun clickable(v: View): View? {
        // A parent with a listener is returned before its children are looked at.
        if (v.hasOnClickListeners()) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) clickable(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun clickRow(list: RecyclerView) {
        Thread.sleep(1000) // QUtils.isFastClick lets one tap a second through
        // Rows bind after the adapter fills, so the wait lasts until one has a listener.
        TestSupport.waitUntil { (0 until list.childCount).any { clickable(list.getChildAt(it)) != null } }
        (0 until list.childCount).firstNotNullOf { clickable(list.getChildAt(it)) }.performClick()
    }

    private fun playing(details: VideoDetailsActivity): String {
        // The shadow records the URI passed to the VideoView, and it stays null until the screen
        // starts playing.
        TestSupport.waitUntil { shadowOf(details.findViewById<VideoView>(R.id.video_view)).videoURIString != null }
        return shadowOf(details.findViewById<VideoView>(R.id.video_view)).videoURIString
    }

    @Test
    fun searchResultOpensPlaysAndLandsOnShelfAndHistory() {
        startMain()
        val intent = Intent().putExtra("name", "长安故事").putExtra("type", "video")
        val search = Robolectric.buildActivity(WebSearchActivity::class.java, intent).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.rv_layout)
        TestSupport.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        clickRow(list)
        val details = TestSupport.next(search, VideoDetailsActivity::class.java)
        // The first episode plays from the media of site v1.
        assertTrue(playing(details).contains("/media/v1/"))
        assertEquals("长安故事", details.findViewById<TextView>(R.id.video_tv_name).text.toString())
        assertTrue(details.findViewById<TextView>(R.id.video_tv_intro).text.isNotEmpty())
        TestSupport.waitUntil { (details.findViewById<GridView>(R.id.video_gv_reco).adapter?.count ?: 0) > 0 }
        // Opening the details writes exactly one read-history record under "3".
        assertEquals("长安故事", SqlDataUtils.selectReadHistory("3").single().name)
        details.findViewById<View>(R.id.video_tv_add_shelf).performClick()
        // Adding to the shelf relabels the button at once, and the local record is written before
        // the next check.
        assertEquals("已加入", details.findViewById<TextView>(R.id.video_tv_add_shelf).text.toString())
        assertEquals("长安故事", SqlDataUtils.selectShelf("3")!!.single().name)
    }

    @Test
    fun shelfReopensTheLastEpisode() {
        val main = startMain()
        // Opens the details directly with the same web_id as the shelf tests' v1 favourites.
        val open = Intent(main, VideoDetailsActivity::class.java).putExtra("name", "长安故事").putExtra("web_id", 301)
        val details = Robolectric.buildActivity(VideoDetailsActivity::class.java, open).setup().get()
        val first = playing(details)
        val episodes = details.findViewById<GridView>(R.id.video_gv_episode)
        // Position 1 is the second episode. The wait ends once a different URI plays.
        episodes.performItemClick(episodes.getChildAt(1), 1, 1L)
        TestSupport.waitUntil { shadowOf(details.findViewById<VideoView>(R.id.video_view)).videoURIString != first }
        details.findViewById<View>(R.id.video_tv_add_shelf).performClick()
        details.finish()

        // The first bottom tab shows the shelf, and idle lets the tab switch run.
        main.findViewById<RadioGroup>(R.id.layout_rg).getChildAt(0).performClick()
        TestSupport.idle()
        val tabs = main.findViewById<RadioGroup>(R.id.rg_class_view)
        (0 until tabs.childCount).map { tabs.getChildAt(it) }.first { it.tag == 2 }.performClick()
        TestSupport.idle()
        // Shelf pages are children of the shelf container, so the search looks through each
        // fragment's child manager.
        val shelf = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .first { it is com.talnodex.yuelai.ui.fragment.FragmentShelfVideo }
        clickRow(shelf.requireView().findViewById(R.id.recyclerview))
        val again = TestSupport.next(main, VideoDetailsActivity::class.java)
        // The shelf reopens at the episode last played, index 1, the second one.
        assertEquals(1, again.intent.getIntExtra("playIndex", 0))
        assertTrue(playing(again).endsWith("/2.wav"))
        // The history still holds one record, now at chapter index 1, so it was updated rather
        // than added to.
        assertEquals(1, SqlDataUtils.selectReadHistory("3").single().chapter_index)
    }

    @Test
    fun searchAndDetailsBeforeAnyRulesAreLoaded() {
        TestSupport.server
        CatchUtils.mVideoRuleList = mutableListOf() // as in a new install, before the start loads them
        val intent = Intent().putExtra("name", "长安故事").putExtra("type", "video")
        val search = Robolectric.buildActivity(WebSearchActivity::class.java, intent).setup().get()
        // With no rules the search shows no results.
        assertEquals(0, search.findViewById<RecyclerView>(R.id.rv_layout).adapter?.itemCount ?: 0)
        // The details screen is opened directly, and it reports the failure with a toast.
        Robolectric.buildActivity(VideoDetailsActivity::class.java, Intent().putExtra("name", "长安故事").putExtra("web_id", 301)).setup()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "获取数据失败，请更换其它站源" }
    }

    @Test
    fun titleMissingOnTheSiteIsReported() {
        startMain()
        // A name the site does not carry under web_id 301.
        val open = Intent().putExtra("name", "不存在的影视").putExtra("web_id", 301)
        Robolectric.buildActivity(VideoDetailsActivity::class.java, open).setup()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "获取数据失败，请更换其它站源" }
        // A failed load writes no read history.
        assertTrue(SqlDataUtils.selectReadHistory("3").isEmpty())
    }
}
