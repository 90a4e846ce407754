package com.talnodex.yuelai.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.AgreementBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.LoadDialogFragment
import com.talnodex.yuelai.utils.ShareUtil
import com.talnodex.yuelai.utils.ToastUtils

class NewWebView : BaseActivity() {
    /**
     * The dialog currently on screen, if any; an earlier one is dismissed before a new one
     * replaces it.
     */
    private var loadDialog: LoadDialogFragment? = null
    /**
     * The "type" value from the extras; it selects where the page content comes from.
     */
    private lateinit var page_type:String

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_web)
        findViewById<TextView>(R.id.top_back).setOnClickListener( MyClick(1))
        //接收参数
        val data = intent.getBundleExtra("data")
        val topTitle = findViewById<TextView>(R.id.top_title)
        // The "data" extra is required, because the !! throws when the activity is started without
        // it.
        topTitle.text = data!!.getString("title")
        // toString() turns a missing "type" into the text "null", which matches no branch of the
        // when below, so nothing is loaded.
        page_type = data.getString("type").toString()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val webSettings = findViewById<WebView>(R.id.newWeb_web).settings
            // Lets pages served over HTTPS load HTTP subresources; this setting only exists from
            // API 21.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        when(page_type){
            "VIP","invitation",
            "money"->{
                //加载web
                findViewById<WebView>(R.id.newWeb_web).loadUrl(data.getString("url").toString())
            }
            "privacy","copyright"->{
                data.getString("type")?.let { getData(it) }
            }
        }

        loadDialog?.dismiss()
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        // It is shown after loading has already started; onPageFinished below is what dismisses
        // it.
        loadDialog!!.show(supportFragmentManager, "")
        // Exposes this activity's @JavascriptInterface methods to page scripts as the object
        // window.android.
        findViewById<WebView>(R.id.newWeb_web).addJavascriptInterface(this, "android")
        //html页面Js与WebView交互
        val webSettings: WebSettings = findViewById<WebView>(R.id.newWeb_web).settings
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.blockNetworkImage = false
        findViewById<WebView>(R.id.newWeb_web).setWebChromeClient(WebChromeClient())
        findViewById<WebView>(R.id.newWeb_web).setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Links with other schemes, such as tel: or mailto:, are handed to an app through
                // ACTION_VIEW. Returning true keeps the WebView from loading them itself, and the
                // catch swallows the error when no app can handle them.
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    try {
                        val intent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (ignored: Exception) {
                    }
                    return true
                }
                // false lets the WebView follow http and https links itself.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This callback also fires for HTML loaded through loadDataWithBaseURL, so both
                // content paths close the dialog.
                loadDialog?.dismiss()

            }
        })
    }

    /**
     * The bridge calls this from a script, not on the UI thread. -1 equals RESULT_OK, so the
     * caller sees success; the base argument is only printed.
     */
    @JavascriptInterface
    fun PayCallback(base: String) {
        println("********************** JS   ***********************************$base")
        ToastUtils.showMessage(mActivity, "开通成功！")
        setResult(-1)
        finish()
    }

    //邀请j
    @JavascriptInterface
    fun inviteCallback(con: String, url: String) {
        // The text and link passed by the page script go to ShareUtil.shareText unchanged.
        println("$con JSweb拿到的$url")
        ShareUtil.shareText(mActivity, con, url)
    }

    /**
     * Sends the type and the app name to appInit, then renders the returned txt field as HTML. The
     * null base URL means relative links in that HTML have no site to resolve against. On failure
     * the message is only printed, and the dialog and page stay as they are.
     */
    private fun getData(type:String) {
        // 创建请求数据实体
        val map = LinkedHashMap<String, Any>()
        map["type"] = type
        map["appname"] = getString(R.string.app_name)
        // 请求接口
        RClient.getImpl(mActivity)
            .appInit(map, object : ResponseCallBack<AgreementBean> {
                override fun success(resultBean: AgreementBean?) {
                    findViewById<WebView>(R.id.newWeb_web).loadDataWithBaseURL(null, resultBean!!.txt, "text/html", "utf-8", null)
                }
                override fun fail(msg: String?) {
                    println(msg)
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the WebView's resources when the activity is torn down.
        if ((findViewById<WebView>(R.id.newWeb_web)) != null) {
            (findViewById<WebView>(R.id.newWeb_web)).destroy()
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    /**
     * Only the back button is matched; the argument 1 it was registered with is not used here.
     */
    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            com.sjm.xiaodethird.R.id.top_back -> {
              finish()
            }

        }
    }

}
