/*
 * Downloads the images of a saved comic one chapter at a time. Each start runs a thread that picks
 * the first chapter with c_state 0 that is not the chapter last handled. Its image URLs come from
 * the local image cache or, failing that, from two chained RClient requests whose results are also
 * cached. Each URL is then loaded with Glide, and its size, scaled to screen width, is stored.
 * mName, bookID, chapterId, download_img_num and mContext carry state between the thread, the
 * network callbacks and the Glide callbacks, so one chapter must finish before the next start.
 */
package com.talnodex.yuelai.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.talnodex.yuelai.bean.AnalysisBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.NotificationUtil
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * Handles one comic chapter per start command. Once all its images are stored, it starts itself
 * again with the same name to pick up the next chapter.
 */
class ComicDownloadService : Service() {
    /**
     * Set on the first start; Glide, RClient and the restart intent all need it, so the helpers
     * below fail before any start has run.
     */
    var mContext: Context? = null
    private var chapterList = ArrayList<Chapter>()
    /**
     * Written into each cached ComicBean as its mid.
     */
    private var bookID = 0
    private var now_index = 0
    /**
     * Keeps the chapter last handled across starts of the same instance, so the next pass skips it
     * even if its state is still 0.
     */
    private var chapterId = 0
    var TAG = "ComicDownloadService"
    private val ID = "channel_001"
    private val NAME = "name"

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Thread {
            try {
                // A missing intent or name throws here and is only logged by the catch below.
                mName = intent!!.getStringExtra("name")!!
                Logger.i(TAG, mName + "  漫画下载中.... ")
                // The counter is reset for each chapter, since every start handles exactly one
                // chapter.
                download_img_num = 0
                mContext = this
                // The comic is looked up by name with the second argument 2; its id keys the
                // chapter list and the image rows.
                val bean = SqlDataUtils.selectCacheByName(mName, 2)
                bookID = bean.id.toInt()
                chapterList = SqlDataUtils.selectChapterCacheList(bean.id.toInt())//获取章节数据列表
                for (i in 0 until chapterList.size) {
                    val chapter = chapterList[i]
                    if (chapterId == chapter.id.toInt()) {
                        continue
                    }
                    if (chapter.c_state!!.toInt() != 0) {
                        continue
                    }
                    Logger.i(TAG, "章节图片列表" + chapter)
                    NotificationUtil.initNotificationManager(
                            mContext!!,
                            "漫画下载",
                            "${chapter.name}",
                            1
                    )
                    chapterId = chapter.id.toInt()
                    // Images already cached for this chapter are downloaded directly; otherwise
                    // the URL list is first fetched remotely.
                    val comicImg = SqlDataUtils.getComicImg(chapter.id.toInt())
                    val list = comicImg.image
                    if (list != null && list.size > 0) {
                        Logger.i(TAG, "图片列表" + comicImg.image)
                        downloadImg(list)
                    } else {
                        getChapterImg(chapter.chapter_url)
                    }
                    // Only the first qualifying chapter is handled. If none qualifies, the loop
                    // ends without a restart and the chain stops.
                    return@Thread
                }
            } catch (e: Exception) {
                Logger.i(TAG, "缓存异常，请重新缓存")
            }
        }.start()

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Counts images whose size has been stored for the current chapter; it is compared with the
     * URL list length to decide when to restart.
     */
    private var download_img_num = 0
    var mName = ""

    /**
     * 获取章节图片
     */
    fun getChapterImg(url: String) {
        // The same map is reused: "type" for the first request, then "token" and "url" are added
        // for the second.
        val params = mutableMapOf<String, Any>()
        params["type"] = "comic"
        //先获取解析地址与token，再请求章节图片列表
        RClient.getImpl(mContext!!, false).getInitUrl(params, object : ResponseCallBack<AnalysisBean> {
            override fun success(resultBean: AnalysisBean?) {
                // The returned address goes into the shared module switch before the second
                // request, which is sent only after the first succeeds.
                QUtils.mModuleSwitch!!.request_url = resultBean!!.url

                params["token"] = resultBean.token

                params["url"] = url
                RClient.getImpl(mContext!!, false).getAnalysisData(
                        params,
                        object : ResponseCallBack<AnalysisBean> {
                            override fun success(resultBean: AnalysisBean?) {
                                Logger.i(
                                        "comicReadActivity",
                                        resultBean!!.toString()
                                )
                                val chapter_img_list = resultBean.list

                                // With no list, nothing is stored or downloaded, the counter never
                                // reaches a total and the chain stops here.
                                if (chapter_img_list != null) {
                                    addComicImgCache(chapter_img_list)
                                    downloadImg(chapter_img_list)
                                }


                            }

                            // Failures are only logged, which also ends the chain.
                            override fun fail(msg: String?) {
                                Logger.i(
                                        "comicReadActivity",
                                        msg.toString()
                                )
                            }
                        })
            }

            override fun fail(msg: String?) {
                Logger.i("comicReadActivity", "解析异常" + msg)
            }
        })
    }


    /**
     * 存入漫画图片图片到缓存表
     */
    private fun addComicImgCache(chapter_img_list: List<String>) {
        // Each URL becomes one row with the book id, the chapter id and its page index from 0.
        for (i in 0 until chapter_img_list.size) {
            var bean = ComicBean()
            bean.mid = bookID
            bean.zid = chapterId
            bean.read_page = i
            bean.comicPic = chapter_img_list[i]
            Logger.i("addComicImgCache", "准备插入漫画图片缓存" + bean)
            SqlDataUtils.addComicImg(bean)
        }
        //设置为已缓存状态
        SqlDataUtils.updateComicChapterState(chapterId, "${chapter_img_list.size}")
    }

    fun downloadImg(listUrl: List<String>) {
        for (index in 0 until listUrl.size) {
            val url = listUrl[index]

            // Glide delivers each bitmap on the main thread, so the database work below runs on a
            // new thread.
            Glide.with(mContext!!).asBitmap().load(url)
                    .into(object : SimpleTarget<Bitmap>() {

                        override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                        ) {
                            // Example: with a 1080 px screen and a 720x1600 image, the ratio is
                            // 1.5 and the stored size is 1080x2400.
                            Thread {
                                //按屏幕宽度计算缓存图片的缩放比例
                                var ratio = ScreenUtils.dmWidth.toDouble() / resource.width
                                //缓存图片后图片的宽度
                                val cachePicWidth = (resource.width * ratio).toInt()
                                //缓存图片后图片的高度
                                val cachePicHeight = (resource.height * ratio).toInt()
                                println(
                                        "${cachePicWidth}漫画下载图片大小" + cachePicHeight
                                )
                                Logger.i(
                                        TAG,
                                        "漫画下载保存的图片宽高" + cachePicWidth + "   ----   " + cachePicHeight + " "
                                )
                                // The scaled size and the downloaded flag are both keyed by the
                                // image URL.
                                SqlDataUtils.setImgData(url, cachePicWidth, cachePicHeight)
                                SqlDataUtils.setComicImgState(url)
                                download_img_num++

                                Logger.i(
                                        TAG,
                                        "当前下载位置：" + download_img_num + "  -------   " + (listUrl.size - 1)
                                )
                                // For a chapter of 10 URLs, this fires when the tenth stored image
                                // is counted.
                                if (download_img_num == listUrl.size) {
                                    // Waits five seconds on this worker thread before starting the
                                    // next chapter.
                                    Thread.sleep(5000)
                                    val intent =
                                            Intent(
                                                    mContext,
                                                    ComicDownloadService::class.java
                                            )
                                    intent.putExtra("name", mName)
                                    // Reaches the running instance again through onStartCommand,
                                    // keeping chapterId and the other fields.
                                    startService(intent)
                                }

                            }.start()
                        }
                    })

        }
    }


    /**
     * Stopping only logs; image loads and threads already started are not cancelled.
     */
    override fun onDestroy() {
        Logger.e("service:", "停止服务")
    }

}
