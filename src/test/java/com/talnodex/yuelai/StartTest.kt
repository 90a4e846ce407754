/*
 * Runs the launcher twice under Robolectric with the stub server already started. In the first
 * test the permission request is answered with the current grant states. The test then checks that
 * StartActivity finishes, that MainActivity comes up pointed at the stub server with rules loaded
 * and three bottom tabs, and that back must be pressed twice to finish. In the second test every
 * permission is granted in advance, so the launcher asks for none, and the device id is taken from
 * Settings.Secure.ANDROID_ID.
 */
package com.talnodex.yuelai

import android.Manifest
import android.provider.Settings
import android.view.KeyEvent
import android.widget.RadioGroup
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.ui.activity.MainActivity
import com.talnodex.yuelai.ui.activity.StartActivity
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The launcher reaches MainActivity with the stub server's init and rules, and sets the device id; back twice leaves. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchReachesMainWithRules() {
        // Starting the stub server first sets api.base_url before the launcher reads it.
        TestSupport.server
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        TestSupport.answerPermissions(start)
        val main = TestSupport.next(start, MainActivity::class.java)
        assertTrue(start.isFinishing)
        // The request_url handed back by init points at the local loopback host, which shows that
        // the app reached the stub server.
        assertEquals("127.0.0.1", android.net.Uri.parse(QUtils.mModuleSwitch!!.request_url).host)
        TestSupport.waitUntil { CatchUtils.mRuleList.isNotEmpty() }
        // Three bottom tabs is the count this test expects from the stub server's init.
        assertTrue(main.findViewById<RadioGroup>(R.id.layout_rg).childCount == 3)
        // back twice to leave: the first press only warns
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // The warning toast is the only effect of the first press, and the activity stays open.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(main.isFinishing)
    }

    @Test
    fun launchWithPermissionsAlreadyGrantedSetsDeviceId() {
        TestSupport.server
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // ANDROID_ID is set to a known value and deviceId is cleared, so the final check can only
        // pass if the launcher copied it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-start")
        RequestBean.deviceId = null
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // With every permission granted, the launcher makes no request at all.
        assertNull(shadowOf(start).lastRequestedPermission)
        TestSupport.next(start, MainActivity::class.java)
        assertEquals("device-start", RequestBean.deviceId)
    }
}
