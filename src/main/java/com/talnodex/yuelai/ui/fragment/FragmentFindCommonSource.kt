/*
 * Shows one site from a WebSiteBean in a WebView inside a pull-to-refresh layout, and turns taps
 * on links that match the site's href rule into a title lookup that opens WebSearchActivity with
 * the title it finds. initView sets up the WebView and its clients and may register two broadcast
 * receivers; initData then loads mShowUrl with the bean's headers. Each receiver changes mShowUrl,
 * and the video receiver may also change mData, before calling initData again. When the bean has
 * headers, every resource request is fetched again through OkHttp with those headers added.
 * Receivers are kept in a list so that onDestroy can unregister them.
 */
package com.talnodex.yuelai.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.ui.activity.WebSearchActivity
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.CustomDialog
import com.talnodex.yuelai.ui.view.DanceProgressView
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.WebDataUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * An empty url makes initView fall back to mData.web_url, and mShow_index is the value that video
 * broadcasts are matched against.
 */
class FragmentFindCommonSource(var mData:WebSiteBean,var mType:String,url:String = "",var mShow_index:Int = 0) : BaseFragment() {

    /**
     * Holds at most one live dialog, because showDialog dismisses the previous one before it
     * creates another.
     */
    private var customDialog: CustomDialog? = null

    /**
     * The page initData loads; initView and both receivers can replace it.
     */
    var mShowUrl = url

    /** Receivers registered in initView, unregistered in onDestroy. */
    private val receivers = ArrayList<BroadcastReceiver>()

    init {
        // Kept as arguments too, so a fragment the system recreates gets the same site back.
        arguments = Bundle().apply {
            putSerializable("data", mData)
            putString("type", mType)
            putString("url", url)
            putInt("index", mShow_index)
        }
    }

    /**
     * Reads the four values back from arguments and overrides what the constructor passed, so an
     * instance built through the empty constructor ends up with the stored site.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mData = arguments!!.getSerializable("data") as WebSiteBean
        mType = arguments!!.getString("type")!!
        mShowUrl = arguments!!.getString("url")!!
        mShow_index = arguments!!.getInt("index")
    }

    /**
     * Unregisters every receiver that registerAppReceiver added, so a receiver must not be
     * registered any other way.
     */
    override fun onDestroy() {
        super.onDestroy()
        for (receiver in receivers) {
            context!!.unregisterReceiver(receiver)
        }
    }

    override fun addHandler(): String {
        return "book_web"
    }

    override fun click(v: View?, arg: Int) {
        when (v!!.id) {
        }

    }

    override fun dealMessage(msg: Message) {
        when (msg.what) {
            else -> {
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_find_book_source
    }

    override fun initView(rootView: View) {
        // Allows http resources inside https pages on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            rootView.findViewById<WebView>(R.id.web_view).settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        if (mShowUrl == ""){
            mShowUrl = mData.web_url
        }
        Logger.i("fragmentFindCommonSource", "当前需要显示的地址：" + mShowUrl)
        // The book receiver is only needed when the site has a second address to switch to.
        if (mData.female_url != "") {
            val filter = IntentFilter()
            // 把action "com.find.book" 设置给filter
            filter.addAction("com.find.book")
            // 这个方法用来动态注册一个广播
            registerAppReceiver(localReceiver(), filter)
        }

        // The video receiver is registered only for sites with a non-empty type_arr.
        if (mData.type_arr.size>0){
            //接收动态更新数据
            val filter = IntentFilter()
            // 把action "com.find.video" 设置给filter
            filter.addAction("com.find.video")
            // 这个方法用来动态注册一个广播
            registerAppReceiver(videoReceiver(), filter)
        }

        rootView.findViewById<WebView>(R.id.web_view).settings.apply {
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true //js开启
            blockNetworkImage = false // 解决图片不显示
            domStorageEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT; //支持缓存
        }

        rootView.findViewById<WebView>(R.id.web_view).webChromeClient = WebChromeClient()
        rootView.findViewById<WebView>(R.id.web_view).isVerticalScrollBarEnabled = false
        rootView.findViewById<WebView>(R.id.web_view).isHorizontalScrollBarEnabled = false

        // Load-more is off, and a pull to refresh just reloads mShowUrl through initData.
        rootView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
        rootView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { initData() }

        rootView.findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {

            /**
             * 拦截 url 跳转,在里边添加点击链接跳转或者操作
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // 非 http/https 链接不交给 WebView 加载
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    // Returning true cancels the navigation, so links with other schemes go
                    // nowhere.
                    return true
                }
                showDialog("读取中...")
                QUtils.isFastClick()
                rootView.findViewById<DanceProgressView>(R.id.layout_load).start()
                Logger.i("fragmentFindBook", "----------" + Date().time)
                // A link qualifies if the href rule matches anywhere in it as a regex, or if the
                // url contains the rule as plain text.
                val pattern: Pattern = Pattern.compile(mData.href)
                val matcher: Matcher = pattern.matcher(url)
                if (matcher.find() || url.contains(mData.href)) {
                    Logger.i("web_source", "准备进搜索" + url + "  ----  " + mData.title_rule + " ")
                    // The type passed to the title rule is 2 for video sites and 0 for every other
                    // kind.
                    val task = ScanIpTask(url,mData,if (mType == "video") 2 else 0)
                    // The lookup runs on its own thread and its result comes back to the UI
                    // thread; a lookup that fails counts as no title found.
                    Thread {
                        // run() executes the lookup on this worker thread, so the get() that
                        // follows returns at once without blocking.
                        task.run()
                        val result = try { task.get() } catch (e: ExecutionException) { "" }
                        view.post {
                            // An empty result means no title matched, so the WebView opens the
                            // link itself.
                            if(result != ""){
                                Logger.i("fragmentFindBook", "发现标题：$result")
                                val intent = Intent()
                                intent.setClass(mActivity, WebSearchActivity::class.java)
                                intent.putExtra("name", result.replace(" ", ""))
                                intent.putExtra("type", mType)
                                startActivity(intent)
                                // On the other branch the dialog stays up until onPageFinished
                                // hides it for the page loaded here.
                                hideDialog()
                            } else {
                                view.loadUrl(url)
                            }
                            rootView.findViewById<DanceProgressView>(R.id.layout_load).cancel()
                        }
                    }.start()
                    // Returning true stops the WebView from navigating, because the worker thread
                    // decides whether to open the search or load the url.
                    return true
                }
                rootView.findViewById<DanceProgressView>(R.id.layout_load).cancel()
                // False lets the WebView load a link that does not match, and the dialog shown
                // above is hidden by onPageFinished.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.i("fragmentFindBook", "3333请求的网址" + url)

            }

            // WebView calls this off the UI thread, so the blocking OkHttp call below does not
            // freeze the page.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // 有自定义请求头时自行发起请求
                if (mData.header!!.isEmpty()) {
                    return super.shouldInterceptRequest(view, request)
                }
                val url = request!!.url.toString() // 获取请求的URL
                for ((key, value) in mData.header!!) {
                    // The bean's headers are written into the request's own header map and replace
                    // any header with the same key.
                    request.requestHeaders[key] = value
                }

                // A null return, which getNewResponse gives on any exception, makes WebView load
                // the resource itself without the extra headers.
                return getNewResponse(url, request.requestHeaders) // return the custom response to WebView
            }

            fun getNewResponse(url: String, headers: Map<String, String>): WebResourceResponse? {
                return try {
                    // A new client is created for each intercepted request.
                    val client = OkHttpClient()
                    val request = Request.Builder().url(url)
                    for (key in headers.keys) {
                        request.addHeader(key, headers[key]!!)
                    }
                    val newRequest = request.build()
                    val response = client.newCall(newRequest).execute()
                    val responseBody = response.body!!
                    // The MIME type is derived from Content-Type, for example "text/html;
                    // charset=utf-8" becomes "text/html; ", then "text/html" once everything from
                    // the semicolon on is dropped and the rest trimmed.
                    val mime = responseBody.contentType()!!.type
                    // The full Content-Type header is used when it is present, and the body's
                    // top-level type is used when it is not.
                    var mimeType = response.header("Content-Type", mime)!!
                    if (mimeType.lowercase().contains("charset=utf-8")) {
                        mimeType = mimeType.replace("charset=utf-8".toRegex(), "")
                    }
                    if (mimeType.contains(";")) {
                        mimeType = mimeType.substringBefore(";")
                        mimeType = mimeType.trim { it <= ' ' }
                    }
                    // The charset named in Content-Type, falling back to "utf-8" when it names none.
                    val encoding = responseBody.contentType()?.charset()?.name() ?: "utf-8"
                    val input = responseBody.byteStream()
                    // WebView reads the body stream itself, so the response is left open here.
                    WebResourceResponse(mimeType, encoding, input)
                } catch (e: Exception) {
                    null
                }
            }

            //页面加载完成时触发
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                Logger.i("onPageFinished", "加载完成....")
                if (url != null) {
                    // Wraps the bean's hide script as the body of a function and runs it through a
                    // javascript: url; for example, the hide script "x.remove();" becomes
                    // "JavaScript:function mClose(){x.remove();}mClose();".
                    val js = "JavaScript:" +
                            "function mClose(){" +
                            mData.hide+
                            "}" +
                            "mClose();"
                    view!!.loadUrl(js)
                    // Shows the WebView again after videoReceiver hid it, and ends the
                    // pull-to-refresh animation.
                    rootView.findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
                    rootView.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                }

                // Posted outside the null check, so the dialog is hidden even when no url is
                // reported.
                rootView.findViewById<WebView>(R.id.web_view).post {
                    hideDialog()
                }
            }
        }
    }

    /**
     * The worker thread only posts the load back to the WebView, so the actual loadUrl with the
     * bean's headers runs on the UI thread.
     */
    override fun initData() {
        showDialog()
        val runnable = Runnable {
            rootView!!.findViewById<WebView>(R.id.web_view).post {
                Logger.i("fragmentFindCommonSource","加载网址：$mShowUrl")
                rootView!!.findViewById<WebView>(R.id.web_view).loadUrl(mShowUrl,mData.header!!)
            }
        }
        Thread(runnable).start()
    }

    fun showDialog(text:String = "") {
        customDialog?.dismiss()
        // With no text the dialog's default constructor is used, and with text that text is shown.
        customDialog = if (text == ""){
            CustomDialog(mActivity!!)
        }else{
            CustomDialog(mActivity!!,text)
        }
        customDialog!!.show()
    }

    fun hideDialog(){
        customDialog?.dismiss()
    }

    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Added before registering, so onDestroy unregisters this receiver.
        receivers.add(receiver)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu on, the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            context!!.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context!!.registerReceiver(receiver, filter)
        }
    }

    fun localReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val name = intent.extras!!.getString("name")
                val isChecked = intent.extras!!.getBoolean("isChecked")
                // Only the fragment whose site name matches reacts: a checked box loads female_url
                // and an unchecked one loads web_url, and it reloads even when the address is
                // unchanged.
                if (name == mData.web_name){
                    mShowUrl = if (isChecked){
                        mData.female_url
                    }else{
                        mData.web_url
                    }
                    initData()
                }
            }
        }
    }

    fun videoReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val url = intent.extras!!.getString("url")
                val index = intent.extras!!.getInt("index",0)
                Logger.i("videoReceiver","接收数据：$url    ----   index $index  vo ---  $mShow_index")
                // Only the fragment at the broadcast index reacts, and only to a new url; for
                // fragments 0, 1 and 2, a broadcast with index 1 and url U reloads only fragment
                // 1, and a repeat of U is ignored, while a missing index counts as 0.
                if (mShow_index == index && url != mShowUrl){
                    mShowUrl = url.toString()
                    try {
                        // The WebView stays hidden until onPageFinished shows it again, even if
                        // the cast below fails and the old bean is kept.
                        rootView!!.findViewById<WebView>(R.id.web_view).visibility = View.INVISIBLE
                        mData = intent.extras!!.getSerializable("video") as WebSiteBean
                    }catch (e:Exception){
                        Logger.i("videoReceiver","数据：$mData")
                    }

                    initData()
                }
            }
        }
    }

    /**
     * Builds an empty bean and type, which onCreate then replaces from arguments.
     */
    constructor() : this(WebSiteBean(), "")


    /**
     * Tries the title rule on the head of the page fetched with the bean's headers, then on its
     * body with the type, then on a fresh Jsoup fetch made without those headers, and gives an
     * empty string if all three find nothing; a fetch that throws surfaces from get() as
     * ExecutionException.
     */
    class ScanIpTask(url:String,mData: WebSiteBean, type:Int) :
        FutureTask<String>(Callable {
            var doc: Document = WebDataUtils.setHttpHeader(url, mData.header!!)
            var result = WebDataUtils.getContentByRule(doc.head(), mData.title_rule)
            if (result == "") {
                result = WebDataUtils.getContentByRule(doc.body(), mData.title_rule,type)
            }
            if (result == "") {
                doc = Jsoup.connect(url).get()
                result = WebDataUtils.getContentByRule(doc, mData.title_rule,type)
            }
            result
        })
}
