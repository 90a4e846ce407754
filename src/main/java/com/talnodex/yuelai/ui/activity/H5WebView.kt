/*
 * Shows a web page in a WebView, with the title and address taken from the "data" Bundle extra of
 * the starting Intent. initView shows a loading dialog that onPageFinished dismisses, and it hands
 * non-http links to other apps. It also exposes this activity to page script under the name
 * android so the page can call UrlCallback. The activity calls into the page as well:
 * get_refresh() when message 3001 arrives or a child screen returns result 3005, and
 * get_read_add() on pause and on finish to save the reading record.
 */
package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.talnodex.yuelai.R
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.LoadDialogFragment
import com.talnodex.yuelai.utils.H5ClickUtils
import kotlinx.android.synthetic.main.activity_new_web.*

class H5WebView : BaseActivity() {
    override fun getStateView(): View? {
        return findViewById<View>(R.id.top_view_state)
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
            R.id.top_back -> {
                finish()
            }
        }
    }

    override fun dealMessage(msg: Message) {
        super.dealMessage(msg)
        // Message 3001 asks the page to refresh itself through its get_refresh() script function
        // instead of reloading the URL.
        if (msg.what == 3001) {
            println("请求H5 的地址  ")
            newWeb_web!!.loadUrl("javascript:get_refresh();")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_web)
        initView()
    }

    private fun initView() {
        val data = intent.getBundleExtra("data")
        val title = data!!.getString("title", "").toString()
        val url = data.getString("url", "").toString()
        println("请求网址： $url")
        // A missing or empty url closes the screen.
        if (url == "") {
            finish()
        }
        // Without a title, the back button and menu title are hidden, so the top bar has no back
        // control.
        if (title != "") {
            top_title.text = title
            top_back.setOnClickListener(MyClick())
        } else {
            top_back.visibility = View.GONE
            menu_title.visibility = View.GONE
        }
        // Any earlier dialog is dismissed first so that only one loading dialog is showing;
        // onPageFinished dismisses this one.
        if (loadDialog != null) {
            loadDialog!!.dismiss()
        }
        loadDialog = LoadDialogFragment()
        loadDialog!!.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        loadDialog!!.show(supportFragmentManager, "")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages loaded over https may not load http subresources.
            newWeb_web!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        newWeb_web!!.loadUrl(url)
        // Page script reaches this activity's @JavascriptInterface methods, here UrlCallback,
        // through window.android.
        newWeb_web!!.addJavascriptInterface(this, "android");
        val webSettings: WebSettings = newWeb_web!!.getSettings()
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.blockNetworkImage = false
        webSettings.domStorageEnabled = true
        newWeb_web!!.webChromeClient = WebChromeClient()
        newWeb_web!!.isVerticalScrollBarEnabled = false //竖向滚动条不可用
        newWeb_web!!.isHorizontalScrollBarEnabled = false //水平滚动条不可用
        newWeb_web!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Schemes other than http and https go to an ACTION_VIEW intent. Returning true
                // stops the WebView from loading them, while false lets it load web links itself.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    try {
                        // 非 http(s) 链接交给系统打开
                        val intent = Intent(Intent.ACTION_VIEW,
                                Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        // 防止没有安装的情况
                    }
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (loadDialog != null) {
                    loadDialog!!.dismiss()
                }
            }
        }
    }

    //H5 页面点击回调
    @JavascriptInterface
    fun UrlCallback(title: String, url: String) {
        println(title + "********************** JS   ***********************************" + url)
        // Called from page script on a WebView background thread, not the main thread; the title
        // and url are passed to H5ClickUtils.
        H5ClickUtils.fragmentH5Click(mActivity, title, url)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK with request 2004 reloads the whole page, while result code 3005 only asks the
        // page to refresh through script.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {

                }
                2004 -> {
                    newWeb_web!!.reload()
                }
            }

        } else if (resultCode == 3005) {
            //这个只做消息通知 刷新
            newWeb_web!!.post {
                println("请求H5方法")
                newWeb_web!!.loadUrl("javascript:get_refresh();")
            }
        }
    }

    private var loadDialog: LoadDialogFragment? = null

    override fun onPause() {
        super.onPause()
        // Saving the reading record here covers leaving the screen without finishing it.
        addReadRecord()
    }

    override fun finish() {
        super.finish()
        // The record is saved again on finish, and any exception from that call is ignored so that
        // closing is not interrupted.
        try {
            addReadRecord()
        } catch (exception: Exception) {

        }
    }

    private fun addReadRecord() {
        // post puts the script call on the WebView's message queue, so it runs after the current
        // callback returns.
        newWeb_web!!.post {
            println("保存漫画阅读记录")
            newWeb_web!!.loadUrl("javascript:get_read_add();")
        }
    }

    // Returns the fixed name "h5web" to BaseActivity.
    override fun addHandler(): String {
        return "h5web"
    }
}
