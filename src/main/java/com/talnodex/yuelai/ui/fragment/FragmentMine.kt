/*
 * Runs the "mine" tab: it shows login state, avatar, phone number, balance, cache size and the
 * reading-mode switch, and sends each tap to another screen or action. initView binds views and
 * listeners, then initData draws whatever QUtils.user holds. If a token is cached, initData copies
 * the cached user into QUtils.user and getUserInfo fetches a fresh profile, which redraws the view
 * and pings the shelf handler. Results from the login and profile screens, and message 1007,
 * re-run the same binding and refresh path. QUtils.user and QUtils.initBean are the shared state
 * read throughout.
 */
package com.talnodex.yuelai.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.kyleduo.switchbutton.SwitchButton
import com.talnodex.yuelai.bean.UpdateBean
import com.talnodex.yuelai.bean.User
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.activity.AboutActivity
import com.talnodex.yuelai.ui.activity.FeedbackEditActivity
import com.talnodex.yuelai.ui.activity.H5WebView
import com.talnodex.yuelai.ui.activity.InviteFriendsActivity
import com.talnodex.yuelai.ui.activity.LoginActivity
import com.talnodex.yuelai.ui.activity.NewWebView
import com.talnodex.yuelai.ui.activity.UserInfoActivity
import com.talnodex.yuelai.ui.adapter.MineAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.DrawableCenterTextView
import com.talnodex.yuelai.ui.view.GetDialog
import com.talnodex.yuelai.ui.view.UpdateDialog
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.GlideUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.sjm.xiaodethird.R

import java.util.LinkedHashMap

class FragmentMine : BaseFragment() {
     private var settingList: List<SettingOption>? = null
    private var mAdapter: MineAdapter? = null
    /**
     * Held so onDestroy can dismiss the update dialog if it is still on screen.
     */
    private var updateDialog: UpdateDialog? = null
    /**
     * false 表示未登录，true 表示已登录
     */
    var viewState =false

    @LayoutRes
    override fun getLayout(): Int =
        R.layout.fragment_mine

    /**
     * Some branches start their own activity and then null the intent. Others leave intent, plus
     * an optional bundle, for the shared start at the end. Request codes 123 and 300 come back
     * through onActivityResult.
     */
    @SuppressLint("NonConstantResourceId")
    override fun click(v: View?, type: Int) {
        // Taps rejected by QUtils.isFastClick are dropped before any branch runs, which stops
        // double launches.
        if (!QUtils.isFastClick()) return
        var intent: Intent? = null
        var bundle: Bundle? = null
        when (v!!.id) {
            // Logged-in users go to the profile screen (request 300) and everyone else goes to
            // login (request 123). Both results trigger a rebind in onActivityResult.
            R.id.fragmentMine_iv_icon, R.id.login_layout -> if (QUtils.user.isLogin) {
                intent = Intent(context, UserInfoActivity::class.java)
                startActivityForResult(intent, 300)
                // Nulled so the shared start at the end of click does not launch a second
                // activity.
                intent = null
            } else {
                intent = Intent(context, LoginActivity::class.java)
                startActivityForResult(intent, 123)
                intent = null
            }
            R.id.tv_record -> intent = Intent(activity, FragmentReadRecord::class.java)
            R.id.tv_feedback -> {
                if (QUtils.user.isLogin) {
                    intent = Intent(mActivity, FeedbackEditActivity::class.java)
                    startActivity(intent)
                    intent = null
                } else {
                    intent = Intent(context, LoginActivity::class.java)
                    startActivityForResult(intent, 123)
                    intent = null
                }
            }
            // The title and type strings are packed under the "data" extra by the shared start
            // below.
            R.id.tv_disclaimers -> {
                intent = Intent(activity, NewWebView::class.java)
                bundle = Bundle()
                bundle.putString("title", "免责声明")
                bundle.putString("type", "copyright")
            }
            // Nothing opens when the init data or its group contact is absent.
            R.id.tv_qq -> QUtils.initBean?.contact_qun?.let { joinQQGroup(it.key) }
            // The dialog runs the cleanup only from its confirm callback, so dismissing it keeps
            // the cache.
            R.id.tv_clean_up_cache -> GetDialog.titleMessageWindow(
                requireActivity(), "清理缓存", "删除后本地数据将无法恢复哦，确认清理缓存吗？", null,
                object : GetDialog.OnClick{
                    override fun click(position: Int) {
                        QUtils.clearAllCache(activity!!)
                        SqlDataUtils.deleteAllCache()
                        GetDialog.showMessage(activity!!,"一键清理完毕")
                        // The size label is re-read after clearing so it shows the new total
                        // instead of the old one.
                        val tvCacheSize = rootView!!.findViewById<TextView>(R.id.tv_cache_size)
                        tvCacheSize.text = GlideUtils.getTotalCacheSize(context!!)
                    }
                }, false
            )
            R.id.iv_invite_view -> intent = Intent(activity, InviteFriendsActivity::class.java)
            // The update dialog opens only when initBean and its updateBean exist and isUpdate
            // equals 2. Any other value, or missing init data, shows the up-to-date toast instead.
            // The dialog appears 1000 ms later through a Handler on the current thread.
            R.id.iv_update ->
                if (QUtils.initBean?.updateBean == null || QUtils.initBean!!.updateBean!!.isUpdate != 2) ToastUtils.showMessage(mActivity!!, "已经是最新版本")
                else {
                    Handler().postDelayed({ showUpdateWindow(QUtils.initBean!!.updateBean!!) }, 1000)
                }
            // A non-empty txurl opens the balance page with url and title. An empty one hides the
            // balance label instead.
            R.id.my_money ->
                if (QUtils.user.txurl != "") {
                    intent = Intent(activity, H5WebView::class.java)
                     bundle = Bundle()
                    bundle.putString("url", QUtils.user.txurl)
                    bundle.putString("title", "余额")
                    intent.putExtra("data", bundle)
                    // Started from the host activity, so result 2004 is delivered to the
                    // activity's onActivityResult, not to this fragment's.
                    mActivity!!.startActivityForResult(intent, 2004)
                    intent = null
                }  else {
                    val textView = requireView().findViewById<TextView>(R.id.my_money)
                    textView.visibility = View.GONE
            }
            R.id.tv_download -> {
                intent = Intent(activity, FragmentDownload::class.java)
            }
            R.id.tv_about -> intent = Intent(activity, AboutActivity::class.java)
        }
        // The shared launch covers the branches that left intent set, with the bundle attached
        // under "data" when one was built.
        if (intent != null) {
            if (bundle != null) intent.putExtra("data", bundle)
            startActivity(intent)
        }
    }


    /**
     * Appends the group key as the final query value of a fixed deep link and tries to open it. It
     * returns false when startActivity throws, for example when no installed app handles the link.
     */
    fun joinQQGroup(key: String): Boolean {
        val intent = Intent()
        intent.data =
            Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D$key")
        return try {
            startActivity(intent)
            true
        } catch (e: Exception) {
            // 未安装手Q或安装的版本不支持
            false
        }
    }

    /**
     * 判断手Q是否安装
     */
    fun isQQ(context: Context): Boolean {
        // Scans installed packages linearly for an exact package-name match and stops at the first
        // hit. It returns false when nothing matches, and only packages visible to this app are
        // listed.
        val packageManager = context.packageManager
        val packages = packageManager.getInstalledPackages(0)
        var installed = false
        for (i in packages.indices) {
            if (packages[i].packageName == "com.tencent.mobileqq") {
                installed = true
                break
            }
        }
        return installed
    }

    override fun addHandler(): String {
        return "mine"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
    }

    /**
     * This also runs again from onActivityResult, so a rebind re-applies fonts and listeners and
     * refreshes the cache size and switch state.
     */
    @SuppressLint("NonConstantResourceId")
    override fun initView(rootView: View) {
        super.initView(rootView)
        val icon = rootView.findViewById<ImageView>(R.id.fragmentMine_iv_icon)
        var layoutParams = icon.layoutParams
        // The avatar is a square sized from 19% of the screen width, for example 1080 px × 0.19 =
        // 205.2, truncated to 205 for both width and height.
        layoutParams.width = (ScreenUtils.getDmWidth() * .19f).toInt()
        layoutParams.height = layoutParams.width
        var tv = rootView.findViewById<TextView>(R.id.fragmentMine_tv_name)
        FontUtils.setTextBold(tv)
        tv = rootView.findViewById(R.id.tv_record)
        FontUtils.setTextBold(tv)
        tv = rootView.findViewById(R.id.tv_feedback)
        FontUtils.setTextBold(tv)
        tv = rootView.findViewById(R.id.tv_clean_up_cache)
        FontUtils.setTextBold(tv)
        tv = rootView.findViewById(R.id.tv_disclaimers)
        FontUtils.setTextBold(tv)
        val tvDownload = rootView.findViewById<TextView>(R.id.tv_download)
        FontUtils.setTextBold(tvDownload)
        val swButton = rootView.findViewById<SwitchButton>(R.id.sw_button)
        FontUtils.setTextBold(swButton)
        val tvPurification = rootView.findViewById<TextView>(R.id.tv_purification)
        FontUtils.setTextBold(tvPurification)
        rootView.findViewById<ImageView>(R.id.fragmentMine_iv_icon).setOnClickListener(MyClick())
        rootView.findViewById<ConstraintLayout>(R.id.login_layout).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_record).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_feedback).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_clean_up_cache).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_disclaimers).setOnClickListener(MyClick())
        rootView.findViewById<DrawableCenterTextView>(R.id.iv_invite_view).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_qq).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.iv_update).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.my_money).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_download).setOnClickListener(MyClick())
        rootView.findViewById<TextView>(R.id.tv_about).setOnClickListener(MyClick())

        var tvCacheSize = rootView.findViewById<TextView>(R.id.tv_cache_size)
        tvCacheSize.text = GlideUtils.getTotalCacheSize(requireContext())

        // The stored reading mode is applied before the listener is attached, so setting the
        // initial state does not write it back.
        swButton.isChecked = CatchUtils.getReadModel()
        rootView.findViewById<SwitchButton>(R.id.sw_button).setOnCheckedChangeListener { _, isChecked -> CatchUtils.setReadModel(isChecked) }
    }

    /**
     * Draws the current QUtils.user first, so the screen shows something before any network call.
     * An empty cached token skips the refresh and leaves QUtils.user as it was.
     */
    public override fun initData() {
        setData()
        val user = CatchUtils.getUser()
        if (user.token.length > 0) {
            QUtils.user = user
            getUserInfo()
        }
    }

    /**
     * Posts an empty parameter map. On failure nothing changes, so the view keeps its last drawn
     * state.
     */
    private fun getUserInfo() {
        RClient.getImpl(requireContext(), false).userInfo(LinkedHashMap(), object : ResponseCallBack<User>{
            override fun success(resultBean: User?) {
                // Token and uid are read from the current user before it is replaced, then copied
                // onto the response object so the new user keeps them.
                val token = QUtils.user.token
                val uid = QUtils.user.uid
                if (resultBean == null) {
                    return
                }
                QUtils.user = resultBean
                QUtils.user.token = token
                QUtils.user.uid = uid
                QUtils.user.isLogin = true
                // The icon comes from the local store by user id, not from the response.
                QUtils.user.icon = CatchUtils.getIconFromTel(QUtils.user.id)
                setData()

                // 通知书架刷新
                if (QUtils.handlers["shelf_book"] != null) {
                    QUtils.handlers["shelf_book"]!!.sendEmptyMessage(1000)
                }
            }

            override fun fail(msg: String?) {}

        })
    }

    /**
     * viewState mirrors which branch ran: true after the logged-in branch, false after the other.
     * requireView throws if the view is not created yet, so this must run after onCreateView.
     */
    private fun setData() {
        if (QUtils.user.isLogin) {
            viewState =true
            var tv = requireView().findViewById<TextView>(R.id.fragmentMine_tv_name)
            tv.text = QUtils.user.tel
            val userIcon: ImageView = requireView().findViewById<ImageView>(R.id.fragmentMine_iv_icon)
            QUtils.loadImage(userIcon, User.getIconFromPosition(QUtils.user.icon), CircleCrop())

            tv = requireView().findViewById<TextView>(R.id.fragmentMine_tv_tip)
            tv.visibility = View.GONE

            tv = requireView().findViewById<TextView>(R.id.my_money)
            // The balance shows as the raw rmb value followed by 元, for example 12.5 becomes
            // "12.5元".
            tv.text = "${QUtils.user.rmb}元"

            if (QUtils.user.txurl != "") {
                tv = requireView().findViewById<TextView>(R.id.my_money)
                tv.visibility = View.VISIBLE
            }

        } else {
            val userIcon: ImageView = requireView().findViewById(R.id.fragmentMine_iv_icon)
            QUtils.loadImage(userIcon, R.mipmap.icon_default_avatar, CircleCrop())
            var tv: TextView = requireView().findViewById(R.id.fragmentMine_tv_name)
            tv.text = "未登录"
            tv = requireView().findViewById(R.id.fragmentMine_tv_tip)
            tv.text = "登录可同步书架记录~!"
            tv = requireView().findViewById<TextView>(R.id.fragmentMine_tv_tip)
            tv.visibility = View.VISIBLE
            tv = requireView().findViewById<TextView>(R.id.my_money)
            tv.visibility = View.GONE
            viewState = false

        }
    }


    /**
     * Only RESULT_OK results are handled. Codes 100 and 123, from login, rebind and fetch the
     * profile. Code 300, from the profile screen, rebinds and redraws from the current
     * QUtils.user. Code 3003 only rebinds, and other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("$requestCode onActivityResult 返回 $resultCode")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100, 123 -> {
                    initView(rootView!!)
                    getUserInfo()
                }
                300 -> {
                    initView(rootView!!)
                    setData()
                }
                3003 -> {
                    initView(rootView!!)
                }
            }
        }
    }

    /**
     * Message 1007 re-runs initData, which redraws and re-fetches the user when a token is cached.
     */
    override fun dealMessage(msg: Message) {
        if (msg.what == 1007) {
            initData()
        }
    }

    private fun showUpdateWindow(updateBean: UpdateBean) {
        updateDialog = UpdateDialog(mActivity, updateBean)
        updateDialog!!.onShow()
    }

     /**
      * A dialog still showing is dismissed before the fragment is destroyed, so it does not
      * outlive its host window.
      */
     override fun onDestroy() {
        if (updateDialog != null && updateDialog!!.isShowing) {
            updateDialog!!.dismiss()
        }
        super.onDestroy()
    }

    /**
     * A plain value holder of resource id, label and type, with the equality and copy members
     * generated for a data class.
     */
    data class SettingOption(var res: Int, var name: String, var type: Int)
}
