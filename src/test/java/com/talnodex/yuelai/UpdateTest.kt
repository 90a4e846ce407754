/*
 * Tests the in-app update dialog and the main screen's no-network warning. The stub server decides
 * the update offer through setUpdate, and the @After hook clears it so later tests on the shared
 * server see none. startMain drops the cached initBean so that each launch fetches the offer
 * again. later moves the looper clock on so that dialogs posted after a delay appear. updateDialog
 * waits for and returns the newest UpdateDialog, and started skips started intents until one
 * carries the wanted action. Each test presses the dialog's submit button and checks what follows:
 * an install, a browser chooser, or the app closing.
 */
package com.talnodex.yuelai

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.ui.view.UpdateDialog
import com.talnodex.yuelai.utils.QUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** The in-app update and the main screen's network warning. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The stub server is shared by the whole JVM, so an offer left in place would show a dialog in
     * later tests.
     */
    @After
    fun noUpdate() = TestSupport.server.setUpdate(0, null)

    private fun startMain(): MainActivity {
        TestSupport.server
        QUtils.initBean = null // an earlier test's offer; the start fetches it again
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestSupport.answerPermissions(start)
        return TestSupport.next(start, MainActivity::class.java)
    }

    /** Lets the main looper's clock run on (the screens post their dialogs 2 s later) until [done]. */
    private fun later(done: () -> Boolean) = TestSupport.waitUntil {
        // At 500 ms a round, a dialog posted 2 s later shows after about four rounds.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        done()
    }

    private fun updateDialog(): UpdateDialog {
        later { ShadowDialog.getShownDialogs().any { it is UpdateDialog } }
        // The newest dialog is taken because the shown list holds every dialog shown so far.
        return ShadowDialog.getShownDialogs().filterIsInstance<UpdateDialog>().last()
    }

    /** The next activity [main] starts with [action], past the others (permission requests). */
    private fun started(main: MainActivity, action: String): Intent {
        var intent: Intent? = null
        TestSupport.waitUntil {
            // Pulls intents until one has the action or the queue is empty. Non-matching intents
            // pulled along the way are dropped.
            while (intent?.action != action) intent = shadowOf(main).nextStartedActivity ?: break
            intent?.action == action
        }
        return intent!!
    }

    @Test
    fun apkUpdateDownloadsAndInstallsThroughFileProvider() {
        // An offer with no URL of its own, so the submit downloads the package and installs it.
        TestSupport.server.setUpdate(2, null)
        val main = startMain()
        updateDialog().findViewById<View>(R.id.dialogUpdate_bt_submit).performClick()
        // no install permission yet: the settings page, then the install on return
        val settings = started(main, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        // Grants the install permission before returning from the settings page. The install is
        // then started on that return.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(main).receiveResult(settings, 0, null)
        val install = started(main, Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install points at a content URI under the package's provider, not at a file path.
        assertEquals("content://com.sjm.xiaodethird.provider/apk/data/install.apk", install.data.toString())
        // The saved file starts with 'P', the first byte of a zip archive, which a package file
        // is.
        assertEquals('P'.code, File(QUtils.getApkPath(main)!!).readBytes()[0].toInt())
    }

    @Test
    fun otherUpdateUrlOpensABrowser() {
        val url = TestSupport.server.baseUrl() + "/h5/share"
        TestSupport.server.setUpdate(2, url)
        // Registers an activity that resolves the URL, so there is a target to open it with.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
        val main = startMain()
        updateDialog().findViewById<View>(R.id.dialogUpdate_bt_submit).performClick()
        val chooser = started(main, Intent.ACTION_CHOOSER)
        // The chooser wraps the VIEW intent, and its data is the offered URL.
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
    }

    @Test
    fun forcedUpdateHoldsTheKeysAndAFailedDownloadCloses() {
        // Binds a free port and closes it at once, so the download finds nothing listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A forced offer whose package sits at that closed port.
        TestSupport.server.setUpdate(2, 2, "http://127.0.0.1:$closedPort/app.apk")
        val main = startMain()
        val dialog = updateDialog()
        // Two back presses would finish MainActivity otherwise, as StartTest shows, but the forced
        // dialog holds them.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(main.isFinishing)
        dialog.findViewById<View>(R.id.dialogUpdate_bt_submit).performClick()
        // The failed download ends by finishing MainActivity.
        TestSupport.waitUntil { main.isFinishing }
    }

    @Test
    fun noNetworkIsWarned() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, so the main screen raises its warning.
        shadowOf(cm).setActiveNetworkInfo(null)
        startMain()
        // The warning may be in any window, so the text is searched across all of them.
        later { texts().contains("不开启网络，软件无法正常使用！") }
    }

    /** The texts of every window on screen. */
    private fun texts(): List<String> {
        val wm = WindowManagerGlobal.getInstance()
        // Each root name gives a window's root view, and the texts of all windows are joined.
        return wm.viewRootNames.flatMap { texts(wm.getRootView(it)) }
    }

    /**
     * Walks the view tree depth first. Buttons and EditTexts are TextViews, so their texts count
     * too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }
}
