/*
 * MainActivity is the app's main screen: it hosts three fragments switched by a bottom RadioGroup,
 * and at startup it pulls site rule lists for each enabled content module into CatchUtils and the
 * local database. It also takes invite parameters from MobclickLink deep links and install data
 * into RequestBean, and offers to resume the last read book or comic. Other screens drive it
 * through handler messages handled in dealMessage: showing the update dialog, installing a
 * downloaded APK, restarting CatchService, or finishing. APK install goes through the
 * unknown-sources settings page on Android O and later, and onActivityResult resumes the install
 * on return.
 */
package com.talnodex.yuelai.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.Book
import com.talnodex.yuelai.bean.UpdateBean
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.bean.WebsiteRuleBean
import com.talnodex.yuelai.comic.ui.ComicReadActivity
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.RequestBean
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.read.ui.BookReadActivity
import com.talnodex.yuelai.services.CatchService
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.fragment.FragmentFind
import com.talnodex.yuelai.ui.fragment.FragmentMine
import com.talnodex.yuelai.ui.fragment.FragmentShelf
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.UpdateDialog
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.NetWorkUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.StatusBarUtil
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap

class MainActivity : BaseActivity() {
    private var endReadType = 0// 上次阅读的类型：1 小说，2 漫画
    private var mExitTime: Long = 0
    /**
     * The book offered by the resume panel; record_read does nothing while this or its listChapter
     * is null.
     */
    private var readBook: Book? = null
    /**
     * Kept so onDestroy can dismiss a still-showing dialog before the window goes away.
     */
    private var updateDialog: UpdateDialog? = null

    // 定义界面上面的三个大Fragment，直接在代码中写死了
    private val listFragment = arrayListOf<BaseFragment>(
        FragmentShelf(),
        FragmentFind(),
        FragmentMine()
    )
    private var position = -1
    private var isContinue = true
    /**
     * Bound to the main looper, so every delayed task posted here runs on the UI thread.
     */
    private var mHandler = Handler(Looper.getMainLooper())
    /**
     * Asks the server for novel site rules, caches the list in CatchUtils under "book", and saves
     * each rule as a WebSiteBean row. Failures are ignored.
     */
    private fun getBookRuleData() {
        val params: MutableMap<String, Any> = LinkedHashMap()
        RClient.getImpl(mActivity).getWebRule(
            params,
            object : ResponseCallBack<BaseBean<WebsiteRuleBean>> {
                override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                    // Only the cache call is guarded here; an exception from setAppRule is logged
                    // and the database copy below still runs.
                    try {
                        CatchUtils.setAppRule("book", resultBean!!.list!!)
                    } catch (e: Exception) {
                        Logger.i("fragmentFindBook", "报错信息" + e);
                    }
                    for (e in resultBean!!.list!!) {
                        val addBean = WebSiteBean()
                        // Each rule is copied field by field: the id is widened to Long, init
                        // becomes web_state and star becomes web_score.
                        addBean.id = e.id.toLong()
                        addBean.web_name = e.name
                        addBean.web_url = e.url
                        addBean.web_state = e.init
                        addBean.web_score = e.star
                        SqlDataUtils.addWebsite(addBean)
                    }
                }

                override fun fail(msg: String?) {

                }
            })
    }

    /**
     * Same flow as getBookRuleData but for comic rules, cached under "comic", without the
     * try/catch around the cache call.
     */
    private fun getComicRuleData() {
        val params: MutableMap<String, Any> = LinkedHashMap()
        RClient.getImpl(mActivity).getComicRule(
            params,
            object : ResponseCallBack<BaseBean<WebsiteRuleBean>> {
                override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                    CatchUtils.setAppRule("comic", resultBean!!.list!!)
                    for (e in resultBean.list!!) {
                        val addBean = WebSiteBean()
                        addBean.id = e.id.toLong()
                        addBean.web_name = e.name
                        addBean.web_url = e.url
                        addBean.web_state = e.init
                        addBean.web_score = e.star
                        SqlDataUtils.addWebsite(addBean)
                    }
                }

                override fun fail(msg: String?) {

                }
            })
    }

    /**
     * Same flow again for video rules, cached under "video".
     */
    private fun getVideoRuleData() {
        val params: MutableMap<String, Any> = LinkedHashMap()
        RClient.getImpl(mActivity).getVideoRule(
            params,
            object : ResponseCallBack<BaseBean<WebsiteRuleBean>> {
                override fun success(resultBean: BaseBean<WebsiteRuleBean>?) {
                    CatchUtils.setAppRule("video", resultBean!!.list!!)
                    for (e in resultBean.list!!) {
                        val addBean = WebSiteBean()
                        addBean.id = e.id.toLong()
                        addBean.web_name = e.name
                        addBean.web_url = e.url
                        addBean.web_state = e.init
                        addBean.web_score = e.star
                        SqlDataUtils.addWebsite(addBean)
                    }
                }

                override fun fail(msg: String?) {

                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // When offline, the warning dialog waits 2 s, presumably so the layout is shown first; its
        // button callback does nothing.
        if (!NetWorkUtils.isConnected(mActivity)) {
            mHandler.postDelayed({
                GetDialog.commonConfirmPop(mActivity, "网络异常", "不开启网络，软件无法正常使用！",
                    object : GetDialog.OnClick {
                        override fun click(pos: Int) {

                        }

                    })
            }, 2000)
        }
        initView()
        // Message 2000 goes to the handler registered as "main", the key addHandler returns;
        // dealMessage then shows the update dialog after a further 2 s.
        if (QUtils.initBean != null && QUtils.initBean!!.updateBean != null) {
            QUtils.handlers["main"]!!.sendEmptyMessage(2000)
        }
        //原生唤醒功能
        Handler().postDelayed(Runnable {
            // Handles the link data carried by the launch intent, so inviter parameters reach
            // umlinkListener.onLink.
            MobclickLink.handleUMLinkURI(
                mActivity,
                intent.data,
                umlinkListener
            )
            MobclickLink.getInstallParams(this@MainActivity, umlinkListener)
        }, 2000)
        // The resume-reading panel hides itself after 60 000 ms (one minute) if the user has not
        // closed it.
        mHandler.postDelayed(Runnable {
            findViewById<ConstraintLayout>(R.id.read_record_layout).visibility = View.GONE
        }, 60 * 1000L)
        mHandler.postDelayed(
            {
                MobclickLink.getInstallParams(
                    this@MainActivity,
                    umlinkListener
                )
            }, 2000
        )
        // A null module switch skips all rule downloads; each module is fetched only when its flag
        // equals 1.
        if (QUtils.mModuleSwitch != null) {
            if (QUtils.mModuleSwitch!!.book == 1) getBookRuleData()
            if (QUtils.mModuleSwitch!!.comic == 1) getComicRuleData()
            if (QUtils.mModuleSwitch!!.vod == 1) getVideoRuleData()
            if (QUtils.mModuleSwitch!!.music == 1) {

            }
        }
    }

    /**
     * Receives link and install callbacks from MobclickLink and stores invite data in
     * RequestBean's static fields.
     */
    var umlinkListener: UMLinkListener = object : UMLinkListener {
        override fun onLink(path: String, query_params: HashMap<String, String>) {
            println("${path}邀请..1..$query_params")
            // Returns early unless an inviterId is present, so agentid is saved only together with
            // an inviterId.
            if (query_params.isEmpty() || query_params["inviterId"] == null) {
                return
            }
            // 获取邀请人id，并进行相应的逻辑处理
            if (query_params["inviterId"] != null) {
                RequestBean.inviterId = query_params["inviterId"]
            }
            if (query_params["agentid"] != null) {
                RequestBean.agentid = query_params["agentid"]
            }
        }

        // Returns when there are neither install params nor a URI.
        override fun onInstall(install_params: HashMap<String, String>, uri: Uri) {
            if (install_params.isEmpty() && uri.toString().length == 0) {
                return
            }
            if (!install_params.isEmpty()) println("邀请..2..$install_params")
            // With a non-empty URI, the URI is passed back through handleUMLinkURI with this same
            // listener, so its query ends up in onLink.
            if (uri.toString().length == 0) {
                return
            }
            MobclickLink.handleUMLinkURI(
                UMSLEnvelopeBuild.mContext,
                uri,
                this
            )
        }

        override fun onError(err_msg: String?) {

        }
    }

    // 初始化界面上的三个具体Fragment
    fun initView() {
        //0.动态权限获取
        val list: ArrayList<String> = ArrayList()
        // Only permissions not yet granted are collected; if all four are granted, no request is
        // made.
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission)
            }
        }
        StatusBarUtil.StatusBarLightMode(mActivity)
        // Fragments must be added before the RadioGroup check below, since that check fires the
        // listener and shows one of them.
        addFragment()
        if (list.size != 0) {
            ActivityCompat.requestPermissions(this, list.toTypedArray(), 123)
        }
        val layoutRg = findViewById<RadioGroup>(R.id.layout_rg)
        // Maps the checked button to a listFragment index: rb_find is 1, rb_home is 2, any other
        // id is 0.
        layoutRg.setOnCheckedChangeListener { _, checkedId ->
            val index =
                when (checkedId) {
                    R.id.rb_find -> 1
                    R.id.rb_home -> 2
                    else -> 0
                }
            showFragment(listFragment[index])
            // Switching to index 2 also sends message 1007 to the "mine" handler, but only if that
            // handler is registered.
            if (index == 2 && QUtils.handlers["mine"] != null) {
                QUtils.handlers["mine"]!!.sendEmptyMessage(1007)
            }
        }
        // Checking the second child fires the listener once if it is not already checked, which
        // picks the first fragment shown.
        layoutRg.check(layoutRg.getChildAt(1).id)

    }

    /**
     * Without READ_PHONE_STATE the device id comes from getMac; with it, getIMEI is used, and an
     * exception there leaves deviceId unchanged.
     */
    fun setAppPhoneId() {
        if (ActivityCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            RequestBean.deviceId = QUtils.getMac(mActivity)
        } else {
            try {
                RequestBean.deviceId =
                    QUtils.getIMEI(mActivity)
            } catch (e: Exception) {
            }
        }
    }

    // 动态创建Fragment并添加到FragmentManager
    fun addFragment() {
        // All three fragments are added and then hidden in one transaction, so none is visible
        // until showFragment runs.
        val transaction = supportFragmentManager.beginTransaction()
        for (i in listFragment.indices) {
            transaction.add(R.id.main_fragment, listFragment[i])
        }
        hideFragment(transaction)
        transaction.commit()
    }

    // 对选中的Fragment进行show，其它自动hide
    fun showFragment(fragment: Fragment?) {
        // Hides every fragment and shows the chosen one in a single commit, so exactly one is
        // visible afterwards. A null fragment throws at the !!.
        val transaction = supportFragmentManager.beginTransaction()
        hideFragment(transaction)
        transaction.show(fragment!!)
        transaction.commit()
    }

    private fun hideFragment(transaction: FragmentTransaction) {
        for (i in listFragment.indices) {
            if (listFragment[i] != null) {
                transaction.hide(listFragment[i])
            }
        }
    }

    /**
     * The key under which this activity's handler is looked up, matching the "main" lookup in
     * onCreate.
     */
    override fun addHandler(): String {
        return "main"
    }

    override fun dealMessage(msg: Message) {
        when (msg.what) {
            1013 -> finish()
            // Installs the APK from QUtils.getApkPath; a null path throws at the !!.
            1012 -> installApkO(mActivity, QUtils.getApkPath(mActivity)!!)
            2000 -> if (QUtils.initBean!!.updateBean != null) {
                mHandler.postDelayed({ showUpdateWindow(QUtils.initBean!!.updateBean!!) }, 2000)
            }
            // Acts only when arg2 is 2: the running CatchService is stopped, then started again
            // with the name from msg.obj and the web_id found for that name in the cache table.
            3007 -> if (msg.arg2 == 2) {
                stopService(Intent(mActivity, CatchService::class.java))
                val chooseIntent = Intent(mActivity, CatchService::class.java)
                chooseIntent.putExtra("name", msg.obj.toString())
                chooseIntent.putExtra("web_id", SqlDataUtils.selectCacheByName(msg.obj.toString()).web_id)
                startService(chooseIntent)
                mHandler.postDelayed({
                }, 10000)
            }
            else -> {
            }
        }
    }

    override fun click(v: View?, pos: Int) {
        when (v!!.id) {
            R.id.record_close -> {
                val layout = findViewById<ConstraintLayout>(R.id.read_record_layout)
                layout.visibility = View.GONE
            }
            R.id.record_read -> {
                // A book-type record passes the whole Book; a comic-type record passes its id,
                // chapterId and chapter_page. Any other endReadType starts nothing.
                if (readBook?.listChapter != null) {
                    var intent: Intent? = null
                    if (endReadType == 1) {
                        intent = Intent(mActivity, BookReadActivity::class.java)
                        intent.putExtra("book", readBook)
                    } else if (endReadType == 2) {
                        intent = Intent(mActivity, ComicReadActivity::class.java)
                        intent.putExtra("comic", readBook!!.id)
                        intent.putExtra("chapterId", readBook!!.chapterId)
                        intent.putExtra("index", readBook!!.chapter_page)
                    }
                    if (intent != null) {
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 强制更新时屏蔽按键
        val updateBean = QUtils.initBean?.updateBean
        // When force and isUpdate are both 2, every key is swallowed before super.onKeyDown, so
        // back cannot leave the update screen.
        if (updateBean != null && updateBean.force == 2 && updateBean.isUpdate == 2) {
            return false
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first press goes to exit; auto-repeats from a held key fall through to
            // super.
            if (event!!.repeatCount == 0) {
                exit()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun exit() {
        // Needs two presses within 2000 ms. Example: press at 10 000 ms shows the toast and stores
        // 10 000; a press at 11 500 ms (gap 1 500) finishes, but one at 12 500 ms (gap 2 500)
        // shows the toast again.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
        }
    }

    /**
     * On O and later the install permission is checked first; if it is missing, the settings page
     * opens and onActivityResult comes back here after REQUEST_INSTALL.
     */
    private fun installApkO(context: Context, downloadApkPath: String) {
        // 自动更新
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = packageManager.canRequestPackageInstalls()
            if (canInstall) {
                installApk(context, downloadApkPath)
            } else {
                //请求安装未知应用来源的权限
                startInstallPermissionSettingActivity()
            }
        } else {
            installApk(context, downloadApkPath)
        }
    }

    private fun installApk(context: Context, downloadApk: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val apkFile = File(downloadApk)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //大于等于7.0使用此方法
            //兼容7.0 出现安装包解析异常问题
            val apkUri = FileProvider.getUriForFile(
                context,
                packageName + ".provider",
                apkFile
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        } else {
            // Older versions use a plain file URI.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
        }
        context.startActivity(intent)
    }

    private fun showUpdateWindow(model: UpdateBean) {
        // Only isUpdate == 2 shows the dialog; a forced update makes it non-cancelable.
        if (model.isUpdate == 2) {
            updateDialog = UpdateDialog(mActivity, model)
            updateDialog!!.setCancelable(!model.isForce())
            updateDialog!!.onShow()
        }
    }

    companion object {
        private const val REQUEST_INSTALL = 200
    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving its window.
        if (updateDialog != null) {
            if (updateDialog!!.isShowing) {
                updateDialog!!.dismiss()
            }
        }
        super.onDestroy()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun startInstallPermissionSettingActivity() {
        /*跳转到设置-允许安装未知来源-页面*/
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName")
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(intent, REQUEST_INSTALL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is tested before requestCode, so a 3005 result from any request takes this
        // branch. Each branch needs its handler registered, or the !! throws.
        if (resultCode == 3005) {
            //更新漫画头部的标志
            QUtils.handlers["shelf_cartoon"]!!.sendEmptyMessage(3003)
        } else if (requestCode == 2003) {
            QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
        } else if (requestCode == REQUEST_INSTALL) {
            //从设置页返回后，已授权则安装
            if (packageManager.canRequestPackageInstalls()) {
                // Re-enters installApkO, which sees the granted permission and installs directly.
                installApkO(this, QUtils.getApkPath(mActivity)!!)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new one instead of the launch intent.
        setIntent(intent)
        MobclickLink.handleUMLinkURI(
            this,
            intent?.data,
            umlinkListener
        )
        // Install params are requested again 2 s later, as onCreate does.
        handler.postDelayed(Runnable {
            MobclickLink.getInstallParams(this@MainActivity, umlinkListener)
        }, 2000)
    }
}
