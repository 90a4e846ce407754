package com.talnodex.yuelai

import android.app.Activity
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.server.StubServer

/** Shared by the tests: one stub server for the JVM, the app pointed at it, and waiting on the main looper. */
object TestSupport {
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("api.base_url", it.baseUrl()) }
    }

    /** Runs the main looper until [done] holds, failing after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /** The system permission dialog, dismissed: each permission is reported as it stands. */
    fun answerPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    /** Waits until [from] starts an activity of [type], then creates and shows it. */
    fun <T : Activity> next(from: Activity, type: Class<T>, timeoutMs: Long = 15000): T {
        var intent: android.content.Intent? = null
        waitUntil(timeoutMs) {
            while (intent == null) {
                val started = shadowOf(from).nextStartedActivity ?: break
                if (started.component?.className == type.name) intent = started
            }
            intent != null
        }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper a while, so that work a test left on background threads lands within that test. */
    fun settle(ms: Long = 2000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
