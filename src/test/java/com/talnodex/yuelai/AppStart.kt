/*
 * Runs the app's launch path against the stub server with native graphics. It then dumps the
 * MainActivity screen it reaches both as printed text and as a 1080 by 1920 PNG.
 */
package com.talnodex.yuelai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (not part of the test run): the stub server, then the launcher,
 * on to MainActivity; prints the texts on its screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        println("stub server: " + TestSupport.server.baseUrl())
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestSupport.answerPermissions(start)
        val main = TestSupport.next(start, MainActivity::class.java)
        val end = System.currentTimeMillis() + 8000 // lets the Find tab load its sites
        // Idles the main looper every 50 ms of real time, so replies posted from background
        // threads keep being delivered during the wait.
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val root = main.window.decorView
        // The decor view is measured and laid out at the bitmap's exact size, so the draw fills it
        // one to one.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with all its children; the rest is printed depth
        // first, in child order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
