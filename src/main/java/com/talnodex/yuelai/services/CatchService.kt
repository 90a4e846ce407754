/*
 * Downloads the text of a novel's chapters in the background and stores it in the local database.
 * onStartCommand looks up the cached book by name and reads its chapter list, then one thread
 * walks that list. For each chapter, the thread fetches the page with the site rule, turns the
 * matched content into plain text and saves it. The handler registered under "main" gets message
 * 3007 for each chapter: arg2 1 on success, or arg2 2 with the book name about ten seconds after a
 * failure.
 */
package com.talnodex.yuelai.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message

import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.NotificationUtil
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils
import com.talnodex.yuelai.utils.ToastUtils
import com.talnodex.yuelai.utils.WebDataUtils

class CatchService : Service() {
    var chapterList = ArrayList<Chapter>()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The "name" extra must be present. When "web_id" is missing or 0, only the toast is shown
        // and nothing is downloaded. A restart by the system brings no intent and does nothing.
        if (intent == null) return super.onStartCommand(intent, flags, startId)
        val mName = intent.getStringExtra("name")!!
        val web_id = intent.getIntExtra("web_id", 0)
        ToastUtils.showMessage(this, "下载中...")
        if (web_id != 0) {
            // The "book" rule for this site supplies the request header, the selector for the
            // content block and the paragraph rule used below.
            val rule = CatchUtils.getOneRule(web_id, "book")
            val bean = SqlDataUtils.selectCacheByName(mName)
            // The chapter list is read on the calling thread before the worker starts, so the
            // worker only iterates a fixed snapshot.
            val chapterList = SqlDataUtils.selectChapterCacheList(bean.id.toInt())//获取章节数据列表
            Thread {
                for (i in 0 until chapterList.size) {
                    val chapter = chapterList[i]
                    // Chapters whose c_state is 1 are skipped, so a second start only fetches the
                    // rest; c_state must be non-null and numeric.
                    if (chapter.c_state!!.toInt() == 1) {
                        continue
                    }
                    // The notification is set up again for each chapter, showing that chapter's
                    // name.
                    NotificationUtil.initNotificationManager(this, "小说下载", "${chapter.name}", 0)
                    try {
                        //下载并将文字存入数据库
                        var content = WebDataUtils.setHttpHeader(chapter.chapter_url, rule.header!!)
                            .select(rule.content_rule)
                        var str = ""
                        // In "br" mode the block's inner HTML is kept and its line breaks and
                        // non-breaking spaces become spaces. Otherwise each matched element
                        // becomes one indented line: paragraphs "A" and "B" give eight spaces,
                        // "A", CRLF, eight spaces, "B", CRLF.
                        if (rule.content_period_rule == "br") {
                            str = content.html().toString().replace("<br>", " ").replace("&nbsp;", " ")
                        } else {
                            val paragraphs = content.select(rule.content_period_rule)
                            for (m in paragraphs) {
                                Logger.i("chapter_list", "$m")
                                str += "        " + m.text() + "\r\n"
                            }
                        }
                        // Tags still left in the text, mostly from the "br" branch, are stripped
                        // before saving.
                        str = FontUtils.delHTMLTag(str)
                        SqlDataUtils.updateChapterCache(chapter.id.toInt(), str)
                        val message = Message.obtain()
                        message.what = 3007
                        message.arg1 = chapter.id.toInt()
                        message.arg2 = 1
                        QUtils.handlers["main"]!!.sendMessage(message)
                        Logger.i("CatchService", "缓存成功 ${chapter.id}")
                    } catch (e: Exception) {
                        Logger.i("CatchService", "缓存失败 ${chapter.id}")
                        // 工作线程没有Looper，延时任务交给主线程
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(Runnable {
                            val message = Message.obtain()
                            message.what = 3007
                            message.arg1 = chapter.id.toInt()
                            message.arg2 = 2
                            message.obj = mName
                            QUtils.handlers["main"]!!.sendMessage(message)
                        }, 10000)
                    }
                }
            }.start()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Stopping only logs; a running download thread keeps going.
        Logger.e("service:", "停止服务")
    }

}
