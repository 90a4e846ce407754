/*
 * Robolectric tests of the account screens, run against the stub server from TestSupport, with
 * Accounts holding helpers that MineTest shares. Each test registers its own phone number through
 * the stub API, then drives the real activities by filling their fields and clicking. It checks
 * the outcome from both sides: the stored session in QUtils.user and CatchUtils, local rows
 * through SqlDataUtils, and the server's view through Accounts.api. Replies and toasts arrive
 * asynchronously, so checks that follow a network action go through TestSupport.waitUntil or
 * Accounts.toast, while refusals decided on the device are asserted at once.
 */
package com.talnodex.yuelai

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.net.ThreeDESUtil
import com.talnodex.yuelai.services.UploadingCacheService
import com.talnodex.yuelai.ui.activity.*
import com.talnodex.yuelai.ui.fragment.FragmentMine
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Account helpers shared by AccountTest and MineTest: the stub API called directly, login and the Mine tab. */
object Accounts {
    /** Calls the stub API; gives the reply code and the decrypted data. */
    fun api(path: String, query: String): Pair<Int, String> {
        // The query is appended as given, without encoding, so the tests keep their query values
        // to plain ASCII.
        val o = JsonParser.parseString(URL(TestSupport.server.baseUrl() + path + "?" + query).readText()).asJsonObject
        // The data is decrypted with ThreeDESUtil only when it is present, and a reply without it
        // gives "". The tests read code 1 as success.
        return o["code"].asInt to (o["data"]?.asString?.let { ThreeDESUtil.decryptDESCBC(it) } ?: "")
    }

    /** A new phone number registered with password pw1234; gives the phone and its token. */
    fun register(): Pair<String, String> {
        // Eleven digits: "13" plus the microsecond count mod 10^9, zero-padded to nine. nanoTime
        // 123456789012345 gives 123456789012, then 456789012, so the number is 13456789012.
        val tel = "13" + (System.nanoTime() / 1000 % 1000000000).toString().padStart(9, '0')
        val data = api("user/reg", "tel=$tel&pass=pw1234&email=$tel@mail.test").second
        // The token is taken from the decrypted register reply, so it works with the stub API
        // without a login.
        return tel to JsonParser.parseString(data).asJsonObject["token"].asString
    }

    /**
     * Sets each EditText by id and returns the same activity, so a click can be chained onto it.
     */
    fun <T : Activity> fill(a: T, vararg fields: Pair<Int, String>): T =
        a.also { fields.forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) } }

    /** Logs in through LoginActivity's views. */
    fun logIn(tel: String, pass: String = "pw1234"): LoginActivity {
        val login = fill(Robolectric.buildActivity(LoginActivity::class.java).setup().get(),
            R.id.login_et_phone to tel, R.id.login_et_pwd to pass)
        login.findViewById<View>(R.id.login_tv_submit).performClick()
        // The login screen finishing itself is the success signal; a refused login never satisfies
        // this wait.
        TestSupport.waitUntil { login.isFinishing }
        return login
    }

    /** The start as StartTest runs it, then the Mine tab. */
    fun openMine(): Pair<MainActivity, FragmentMine> {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The start screen's permission requests are answered before TestSupport.next follows it
        // to MainActivity.
        TestSupport.answerPermissions(start)
        val main = TestSupport.next(start, MainActivity::class.java)
        // Checking this button and idling the looper is what puts FragmentMine among the
        // fragments; first() throws if it is not there.
        main.findViewById<RadioGroup>(R.id.layout_rg).check(R.id.rb_home)
        TestSupport.idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<FragmentMine>().first()
    }

    /** Clicks a Mine tab entry, past its fast-click guard. */
    fun click(v: View) {
        // lastClickTime is a static field, hence the null receiver. Zeroing it makes the next
        // click look long after the last one.
        QUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        v.performClick()
    }

    /** Clicks the submit button of the confirm popup last shown. */
    fun confirm() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        .findViewById<View>(R.id.dialogTitle_submit).performClick()

    /**
     * Waits rather than reading once, because toasts from network replies appear on a later loop.
     */
    fun toast(text: String) = TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == text }
}

/** Login, register, forgotten and changed password, profile, shelf and history sync. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Touches TestSupport.server before every test, so its setup runs before any activity sends a
     * request.
     */
    @Before
    fun server() {
        TestSupport.server
    }

    @Test
    fun loginStoresSessionAndSyncs() {
        val (tel, token) = Accounts.register()
        // One shelf entry exists only on the server and two entries only on the device, so the
        // sync must move data in both directions.
        Accounts.api("comic/add", "token=$token&type=cases&comic_name=RemoteComic")
        SqlDataUtils.addReadHistory(BookBean().apply { name = "本地历史"; book_read_type = 1 })
        SqlDataUtils.addShelf(BookBean().apply { name = "本地书架"; book_read_type = 1 })
        val login = Accounts.logIn(tel)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(QUtils.user.isLogin)
        assertEquals(tel, QUtils.user.tel)
        assertEquals(token, CatchUtils.getUser().token)
        // Login asks for UploadingCacheService. Robolectric records the start without running it,
        // so the test builds the service from that intent and delivers the command itself.
        val sync = shadowOf(login).nextStartedService
        assertEquals(UploadingCacheService::class.java.name, sync.component!!.className)
        val service = Robolectric.buildService(UploadingCacheService::class.java, sync).create().startCommand(0, 1)
        // The server-only comic must come down into local shelf "2", and the two local entries
        // must go up to cases and read.
        TestSupport.waitUntil { SqlDataUtils.selectShelf("2")!!.any { it.name == "RemoteComic" } }
        TestSupport.waitUntil { Accounts.api("book/cases", "token=$token").second.contains("本地书架") }
        // history goes up on its own thread, after the shelf or before it
        TestSupport.waitUntil { Accounts.api("book/read", "token=$token").second.contains("本地历史") }
        // a later login starts the same live service again, and it syncs again
        Accounts.api("comic/add", "token=$token&type=cases&comic_name=RemoteComic2")
        SqlDataUtils.addReadHistory(BookBean().apply { name = "又一历史"; book_read_type = 1 })
        // A second start id on the same service object stands for a later login.
        service.startCommand(0, 2)
        TestSupport.waitUntil { SqlDataUtils.selectShelf("2")!!.any { it.name == "RemoteComic2" } }
        TestSupport.waitUntil { Accounts.api("book/read", "token=$token").second.contains("又一历史") }
    }

    @Test
    fun loginRefusals() {
        val (tel, _) = Accounts.register()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Empty fields are refused on the device, so the toast is there at once; the wrong
        // password needs a server round trip and is awaited.
        login.findViewById<View>(R.id.login_tv_submit).performClick()
        assertEquals("手机号/密码不能为空", ShadowToast.getTextOfLatestToast())
        Accounts.fill(login, R.id.login_et_phone to tel, R.id.login_et_pwd to "wrong")
        login.findViewById<View>(R.id.login_tv_submit).performClick()
        Accounts.toast("密码错误")
        assertFalse(login.isFinishing)
        // The stored token stays empty, so nothing was saved from the failed attempt.
        assertEquals("", CatchUtils.getUser().token)
    }

    @Test
    fun registerThenSamePhoneRefused() {
        // The "15" prefix keeps this number apart from the "13" numbers that Accounts.register
        // makes.
        val tel = "15" + (System.nanoTime() / 1000 % 1000000000).toString().padStart(9, '0')
        // Each call builds a fresh RegisterActivity with the same four fields and presses submit.
        fun submit() = Accounts.fill(Robolectric.buildActivity(RegisterActivity::class.java).setup().get(),
            R.id.register_et_phone to tel, R.id.register_et_pwd to "pw1234", R.id.register_et_confirm to "pw1234",
            R.id.register_et_email to "$tel@mail.test").also { it.findViewById<View>(R.id.register_tv_submit).performClick() }
        val first = submit()
        TestSupport.waitUntil { first.isFinishing }
        // The first registration is confirmed by logging in with its password through the API.
        assertEquals(1, Accounts.api("user/login", "tel=$tel&pass=pw1234").first)
        val second = submit()
        Accounts.toast("该手机号已注册")
        assertFalse(second.isFinishing)
    }

    @Test
    fun forgottenPasswordByMailCode() {
        val (tel, _) = Accounts.register()
        val a = Accounts.fill(Robolectric.buildActivity(ForgetPwdActivity::class.java).setup().get(),
            R.id.forgetPwd_et_phone to tel, R.id.forgetPwd_et_email to "$tel@mail.test")
        a.findViewById<View>(R.id.forgetPwd_tv_getCode).performClick()
        Accounts.toast("获取验证码成功")
        // The countdown text on the code button shows the request went through and the button is
        // now waiting.
        TestSupport.waitUntil { a.findViewById<TextView>(R.id.forgetPwd_tv_getCode).text.endsWith("秒后重新获取") }
        // lastResetCode reads the code the stub issued for this phone; the two new passwords
        // differ on purpose.
        Accounts.fill(a, R.id.forgetPwd_et_code to TestSupport.server.lastResetCode(tel),
            R.id.forgetPwd_et_newPwd to "new999", R.id.forgetPwd_et_confirmPwd to "new990")
        a.findViewById<View>(R.id.forgetPwd_tv_submit).performClick()
        // The mismatch is caught before any request, and the screen stays open for a second
        // attempt.
        Accounts.toast("两次输入的密码不同")
        assertFalse(a.isFinishing)
        Accounts.fill(a, R.id.forgetPwd_et_confirmPwd to "new999")
        a.findViewById<View>(R.id.forgetPwd_tv_submit).performClick()
        TestSupport.waitUntil { a.isFinishing }
        assertEquals(1, Accounts.api("user/login", "tel=$tel&pass=new999").first)
    }

    @Test
    fun forgottenPasswordSecondModeNeedsMailedCode() {
        val (tel, _) = Accounts.register()
        val a = Robolectric.buildActivity(ForgetPwdActivity::class.java).setup().get()
        // The header's right text switches the screen to its second mode, which hides the code
        // button and asks for a new email.
        a.findViewById<View>(R.id.top_right1_text).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.forgetPwd_tv_getCode).visibility)
        assertEquals("请输入新邮箱", a.findViewById<EditText>(R.id.forgetPwd_et_email).hint)
        Accounts.fill(a, R.id.forgetPwd_et_phone to tel, R.id.forgetPwd_et_email to "n@mail.test",
            R.id.forgetPwd_et_code to "123456", R.id.forgetPwd_et_newPwd to "x1", R.id.forgetPwd_et_confirmPwd to "x1")
        // No code was ever requested in this mode, so the server refuses the one typed in.
        a.findViewById<View>(R.id.forgetPwd_tv_submit).performClick()
        Accounts.toast("验证码错误")
    }

    @Test
    fun changePasswordFromUserInfo() {
        val (tel, _) = Accounts.register()
        Accounts.logIn(tel)
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        info.findViewById<View>(R.id.userInfo_tv_pwd).performClick()
        // submit reuses this one ResetPwdActivity, so the retry with the right old password
        // happens on the screen that showed the error.
        val reset = TestSupport.next(info, ResetPwdActivity::class.java)
        fun submit(old: String) = Accounts.fill(reset, R.id.resetPwd_et_oldPwd to old,
            R.id.resetPwd_et_newPwd to "pw5678", R.id.resetPwd_et_confirmPwd to "pw5678")
            .findViewById<View>(R.id.resetPwd_tv_submit).performClick()
        submit("bad")
        Accounts.toast("原密码错误")
        submit("pw1234")
        TestSupport.waitUntil { reset.isFinishing }
        assertEquals(1, Accounts.api("user/login", "tel=$tel&pass=pw5678").first)
    }

    @Test
    fun profileFromMineTab() {
        val (tel, token) = Accounts.register()
        Accounts.logIn(tel)
        val (main, mine) = Accounts.openMine()
        // The name field shows the phone once the logged-in user has loaded into the tab.
        TestSupport.waitUntil { mine.requireView().findViewById<TextView>(R.id.fragmentMine_tv_name).text == tel }
        Accounts.click(mine.requireView().findViewById(R.id.fragmentMine_iv_icon))
        val info = TestSupport.next(main, UserInfoActivity::class.java)
        assertEquals(tel, info.findViewById<TextView>(R.id.userInfo_tv_tel).text.toString())
        info.findViewById<View>(R.id.userInfo_layout_icon).performClick()
        val icons = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.dialogIcon_rv)
        // The popup's list is measured and laid out by hand, 1080 wide with an unspecified height;
        // without a layout, findViewHolderForAdapterPosition finds no holder for position 5.
        icons.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        icons.layout(0, 0, 1080, icons.measuredHeight)
        icons.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.itemIcon_root).performClick()
        // The chosen icon is stored locally, keyed by the user's id.
        assertEquals(5, CatchUtils.getIconFromTel(QUtils.user.id))
        Accounts.fill(info, R.id.userInfo_et_email to "new@mail.test")
        info.findViewById<View>(R.id.userInfo_tv_email_submit).performClick()
        Accounts.toast("修改成功")
        // The new email is checked on the server through user/index, using the token from
        // registration.
        assertTrue(Accounts.api("user/index", "token=$token").second.contains("new@mail.test"))
        info.findViewById<View>(R.id.userInfo_tv_logout).performClick()
        // Logout asks for confirmation in a popup; once confirmed, the session is cleared both in
        // storage and in QUtils.user.
        Accounts.confirm()
        assertTrue(info.isFinishing)
        assertEquals("", CatchUtils.getUser().token)
        assertFalse(QUtils.user.isLogin)
    }
}
