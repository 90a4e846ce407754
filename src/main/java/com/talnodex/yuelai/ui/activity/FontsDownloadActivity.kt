/*
 * Lists reading fonts in a grid and lets the user pick one as the reading typeface or download its
 * file. initData fetches the font list, puts a system font entry at index 0 and hands the list to
 * CommonGridViewAdapter. The adapter callback reports action 1 (choose) or action 2 (download)
 * with a position into mList. Choosing stores the name through ReadConfig.setTypeface and returns
 * RESULT_OK. Downloading streams the file to QUtils.getFontPath on a background thread, posts
 * progress to the row's ProgressBar on the UI thread, and rebinds the rows when the download ends
 * or fails.
 */
package com.talnodex.yuelai.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.FontsBean
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.read.bean.ReadConfig
import com.talnodex.yuelai.ui.adapter.CommonGridViewAdapter
import com.talnodex.yuelai.ui.base.BaseActivity
import com.talnodex.yuelai.ui.view.MyGridView
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils

import java.io.File
import java.io.FileOutputStream

import okhttp3.OkHttpClient
import okhttp3.Request

class FontsDownloadActivity : BaseActivity() {
    /**
     * The server list replaces this list in initData, and the adapter gets the same list through
     * setList, so callback positions index straight into it.
     */
    var mList:MutableList<FontsBean>? = mutableListOf()
    /**
     * The adapter is created in initView before any data arrives, and it starts from the empty
     * initial list.
     */
    var mAdapter:CommonGridViewAdapter? = null
    override fun click(v: View?,arg:Int) {
        when(v!!.id){
            com.sjm.xiaodethird.R.id.top_back->finish()
        }
    }

    override fun getStateView(): View? {
        return findViewById(R.id.top_view_state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_gridview)
        initView()
        initData()
    }

    private fun initView(){

        findViewById<TextView>(R.id.top_title).text = "字体设置"
        findViewById<TextView>(R.id.top_back).setOnClickListener(MyClick())
        findViewById<ConstraintLayout>(R.id.root_layout).setBackgroundColor(getColor(R.color.color_f6f))
        mAdapter = CommonGridViewAdapter(mActivity,mList,R.layout.fonts_item,object:OnRecyclerViewIndexClick{
            override fun click(action: Int, position: Int) {
                when(action){
                    // Action 1 saves the font name as the typeface and closes the screen with
                    // RESULT_OK.
                    1-> {
                        ReadConfig.setTypeface(mList!![position].name)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    2->{
                        // The row's label and progress bar are taken from the grid child at the
                        // same index as the clicked position.
                        val tv = findViewById<MyGridView>(R.id.gr_layout).getChildAt(position).findViewById<TextView>(com.sjm.xiaodethird.R.id.bt_download)
                        val pb = findViewById<MyGridView>(R.id.gr_layout).getChildAt(position).findViewById<ProgressBar>(R.id.font_download)
                        tv.text = "下载中"
                        // Removing the listener stops a second tap from starting another download
                        // of the same font until the rows are rebound.
                        tv.setOnClickListener(null)
                        downLoadFont(mList!![position].name,mList!![position].downurl,pb)
                    }
                }
            }
        })
        findViewById<MyGridView>(R.id.gr_layout).adapter = mAdapter
    }

    private fun initData(){
        val map = HashMap<String,Any>()
        RClient.getImpl(mActivity,false)
            .getBookFonts(map,object: ResponseCallBack<BaseBean<FontsBean>>{
                override fun success(resultBean: BaseBean<FontsBean>?) {
                    Logger.i("bookDetailsActivity","推荐数据："+resultBean)
                    mList = resultBean!!.list
                    // When the server returns no fonts, only the empty-state view is shown. The
                    // system entry is added only when at least one font came back.
                    if (mList!!.size==0){
                        findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
                    }else{
                        findViewById<ConstraintLayout>(R.id.no_message).visibility = View.GONE
                        val systemFont = FontsBean()
                        systemFont.name = "系统字体"
                        systemFont.size = "默认"
                        // If the server returns 3 fonts, mList holds 4 entries: position 0 is the
                        // system font and position 1 is the first server font.
                        mList!!.add(0,systemFont)
                        mAdapter!!.setList(mList!!)
                    }
                }

                override fun fail(msg: String?) {
                    Logger.i("bookDetailsActivity","获取数据异常："+msg)
                    // A failed request shows the same empty-state view as an empty list.
                    findViewById<ConstraintLayout>(R.id.no_message).visibility = View.VISIBLE
                }

            })
    }

    private fun downLoadFont(fontName:String,url:String,view: ProgressBar){
        // OkHttp's execute() blocks, so the request and the file writes run off the main thread.
        Thread(object :Runnable{
            override fun run() {

                val client = OkHttpClient.Builder().build()
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                val response = client.newCall(request).execute()
                val responseBody = response.body
                val inputStream = responseBody!!.byteStream()
                val totalSize = responseBody.contentLength() //获取文件的总长度
                Logger.i("fontsDownload", "文件大小：$totalSize")
                // FileOutputStream overwrites any file already at this font's path.
                val file = File(QUtils.getFontPath(mActivity,fontName))
                val outputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)
                var downloaded = 0
                var len = 0
                // Each pass reads up to 1024 bytes, and a length of -1 marks the end of the
                // stream.
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len);
                    downloaded += len;
                    // For example, 2048 bytes downloaded of 8192 gives 0.25, which the bar shows
                    // as 25.
                    val progress = downloaded.toDouble()/totalSize.toDouble()
                    // A new Runnable captures each chunk's progress, because the ProgressBar may
                    // only be changed on the UI thread.
                    mActivity.runOnUiThread(object:Runnable{
                        override fun run() {
                            view.progress = (progress*100).toInt()
                            Logger.i("fragmentMine","下载进度："+progress*100+"%")
                        }

                    })

                }
                outputStream.flush()
                inputStream.close()
                outputStream.close()
                // After the whole file is written, the rows are rebound and the bar is reset to 0.
                runOnUiThread {
                    mAdapter!!.notifyDataSetChanged()
                    view.progress = 0
                }
                Logger.i("fragmentMine","下载完成*******************************************************")
            }

        }).apply {
            // A failed request or write ends the thread here rather than the app: the partial file
            // is removed and the rows are rebound, so the font can be downloaded again.
            setUncaughtExceptionHandler { _, _ ->
                File(QUtils.getFontPath(mActivity,fontName)).delete()
                // The handler runs on the download thread, so the reset is posted to the UI thread
                // just as on success.
                runOnUiThread {
                    mAdapter!!.notifyDataSetChanged()
                    view.progress = 0
                }
            }
        }.start()

    }

}
