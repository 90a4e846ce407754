/*
 * Keeps the device's shelf and reading history in step with the server in both directions. Each
 * start command reads the local shelf and history rows for read types 1, 2 and 3 into the two list
 * fields and then starts threads. One thread walks the shelf list and one walks the history list,
 * posting each row through the update method for its type with "cases" or "read". A third thread
 * always asks the server for its six lists and writes each entry through SqlDataUtils. The lists
 * are filled before any thread starts, so server rows saved by the download thread are not
 * uploaded by the same command.
 */
package com.talnodex.yuelai.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.talnodex.yuelai.bean.BaseBean
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.VideoBean
import com.talnodex.yuelai.net.RClient
import com.talnodex.yuelai.net.ResponseCallBack
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.SqlDataUtils

/**
 * 用于保存数据库数据到网络
 */
class UploadingCacheService : Service() {

    private lateinit var mContext: Context
    private var TAG = "UploadingCacheService"
    /**
     * Holds the local shelf rows of all three read types, filled by onStartCommand and walked by
     * mShelfThread; a row whose book_read_type is not 1, 2 or 3 is loaded but never sent.
     */
    private var mShelfDataList: MutableList<BookBean> = mutableListOf()
    /**
     * Holds the history rows, filled the same way and walked by mHistoryThread, which posts them
     * with type "read".
     */
    private var mHistoryDataList: MutableList<BookBean> = mutableListOf()

    override fun onCreate() {
        super.onCreate()
        // mContext is lateinit, so any request made before onCreate throws. Every RClient call in
        // this class reads it.
        mContext = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            Logger.i(TAG,"启动同步服务")
            // The !! turns a null result into an exception that jumps to the catch, so no upload
            // or download thread starts for this command. The strings "1", "2" and "3" match the
            // book_read_type values 1, 2 and 3 that the upload threads branch on. Each command reads
            // into new lists, not onto the rows of the command before.
            mShelfDataList = mutableListOf()
            mHistoryDataList = mutableListOf()
            mShelfDataList.addAll(SqlDataUtils.selectShelf("1")!!)//小说书架
            mShelfDataList.addAll(SqlDataUtils.selectShelf("2")!!)//漫画书架
            mShelfDataList.addAll(SqlDataUtils.selectShelf("3")!!)//短视频书架
            Logger.i(TAG,"书架数据：${mShelfDataList.size}")
            mHistoryDataList.addAll(SqlDataUtils.selectReadHistory("1"))
            mHistoryDataList.addAll(SqlDataUtils.selectReadHistory("2"))
            mHistoryDataList.addAll(SqlDataUtils.selectReadHistory("3"))
            Logger.i(TAG,"浏览历史数据：${mHistoryDataList.size}")
            // An empty list starts no upload thread, so a device with no local shelf rows sends
            // nothing; the download thread below still runs.
            if (mShelfDataList.size>0){
                // Thread.start may be called only once per Thread object, so each command runs
                // the thread's body on a new Thread.
                Thread(mShelfThread).start()
            }
            if (mHistoryDataList.size>0){
                Thread(mHistoryThread).start()
            }

            // Started on every command, even when both lists are empty, so a device with no local
            // rows still pulls the server's shelf and history into the local database.
            Thread(downloadDataThread).start()
        }catch (e:Exception){
            Logger.i(TAG,"同步数据异常"+e)

        }
        // The work runs on the threads started above, so this returns at once with the base
        // Service's default start mode.
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * 获取书架数据
     */
    fun getBookShelfData() {
        // Requests page 0 with size 30 from the book shelf endpoint.
        val params = mutableMapOf<String, Any>()
        params["page"] = 0
        params["size"] = 30

        RClient.getImpl(mContext, false)
            .getBookCases(params, object : ResponseCallBack<BaseBean<BookBean>> {
                // Each server book is tagged type 1, and its chapter_url is copied into
                // chapter_list_url before addShelf stores it; updateBookService later sends that
                // same field back as "chapter_url". A null body or list throws at the !! before
                // any row is saved.
                override fun success(resultBean: BaseBean<BookBean>?) {
                    Logger.i(TAG,"后端小说书架内容：${resultBean!!.list!!.toString()}")
                    resultBean.list!!.forEach {
                        it.book_read_type = 1
                        it.chapter_list_url = it.chapter_url
                        val resultCode = SqlDataUtils.addShelf(it)
                        Logger.i("getBookServiceData","添加结果："+resultCode)

                    }
                }
                override fun fail(msg: String?) {
                    Logger.i("getBookServiceData","小说本地添加结果："+msg)

                }
            })



    }

    /**
     * 获取漫画书架数据
     */
    fun getComicShelfData() {
        // Unlike the book shelf request, this one sends only size 30 and no page.
        val params = mutableMapOf<String, Any>()
        params["size"] = 30

        RClient.getImpl(mContext, false)
            .getComicCases(params, object : ResponseCallBack<BaseBean<BookBean>> {
                // Uses the same mapping as the book shelf but tags the rows type 2, so the comic
                // upload path picks them up on a later run.
                override fun success(resultBean: BaseBean<BookBean>?) {
                    Logger.i(TAG,"后端漫画书架内容：${resultBean!!.list!!}")
                    resultBean.list!!.forEach {
                        it.book_read_type = 2
                        it.chapter_list_url = it.chapter_url
                        val resultCode = SqlDataUtils.addShelf(it)
                        Logger.i("getComicServiceData","添加结果："+resultCode)
                    }
                }
                // Failures are dropped without logging.
                override fun fail(msg: String?) {

                }
            })

    }

    /**
     * 获取短视频书架数据
     */
    fun getVideoShelfData() {
        val params = mutableMapOf<String, Any>()
        params["size"] = 30

        RClient.getImpl(mContext, false)
            .getVideoCases(params, object : ResponseCallBack<BaseBean<VideoBean>> {
                // Video entries arrive as VideoBean and are rebuilt as BookBean, because addShelf
                // takes BookBean. The mapping is vod_name to name, vod_pic to book_img,
                // chapter_name to new_chapter, read_xid to chapter_index and chapter_url to
                // chapter_list_url, with every row tagged type 3.
                override fun success(resultBean: BaseBean<VideoBean>?) {
                    resultBean!!.list!!.forEach {
                        val bookInfo = BookBean()
                        bookInfo.web_id = it.web_id
                        bookInfo.book_read_type = 3
                        bookInfo.name = it.vod_name
                        bookInfo.book_img = it.vod_pic
                        bookInfo.new_chapter  = it.chapter_name
                        bookInfo.chapter_index  = it.read_xid
                        bookInfo.chapter_list_url  = it.chapter_url
                        val resultCode = SqlDataUtils.addShelf(bookInfo)
                        Logger.i("getVideoShelfData","添加结果："+resultCode)
                    }
                }
                override fun fail(msg: String?) {

                }
            })

    }

    /**
     * 获取小说浏览历史数据
     */
    fun getBookHistoryData() {
        // History requests page 0 with size 50, larger than the shelf requests' 30.
        val params = mutableMapOf<String, Any>()
        params["page"] = 0
        params["size"] = 50
        RClient.getImpl(mContext, false).getBookRead(params, object : ResponseCallBack<BaseBean<BookBean>> {
            // Tags each entry type 1 and copies chapter_url into chapter_list_url as the shelf
            // path does, but stores it with addReadHistory instead of addShelf.
            override fun success(resultBean: BaseBean<BookBean>?) {
                Logger.i(TAG,"后端小说阅读历史：${resultBean!!.list!!.toString()}")
                resultBean.list!!.forEach {
                    it.book_read_type = 1
                    it.chapter_list_url = it.chapter_url
                    SqlDataUtils.addReadHistory(it)
                    Logger.i("getBookHistoryData","添加结果："+Unit)
                }
            }
            override fun fail(msg: String?) {

            }
        })

    }

    /**
     * 获取漫画浏览历史数据
     */
    fun getComicHistoryData() {
        val params = mutableMapOf<String, Any>()
        params["page"] = 0
        params["size"] = 50
        RClient.getImpl(mContext, false).getComicRead(params, object : ResponseCallBack<BaseBean<BookBean>> {
            // Same as the book history but tagged type 2.
            override fun success(resultBean: BaseBean<BookBean>?) {
                Logger.i(TAG,"后端漫画阅读内容：${resultBean!!.list!!.toString()}")
                resultBean.list!!.forEach {
                    it.book_read_type = 2
                    it.chapter_list_url = it.chapter_url
                    SqlDataUtils.addReadHistory(it)
                    Logger.i("getComicHistoryData","添加结果："+Unit)
                }
            }
            override fun fail(msg: String?) {

            }
        })

    }

    /**
     * 获取短视频浏览历史数据
     */
    fun getVideoHistoryData() {
        val params = mutableMapOf<String, Any>()
        params["page"] = 0
        params["size"] = 50
        RClient.getImpl(mContext, false).getVideoRead(params, object : ResponseCallBack<BaseBean<VideoBean>> {
            // Rebuilds each VideoBean as a type-3 BookBean with the same field mapping as
            // getVideoShelfData before storing it as history.
            override fun success(resultBean: BaseBean<VideoBean>?) {
                Logger.i(TAG,"后端漫画阅读内容：${resultBean!!.list!!.toString()}")
                resultBean.list!!.forEach {
                    val bookInfo = BookBean()
                    bookInfo.web_id = it.web_id
                    bookInfo.book_read_type = 3
                    bookInfo.name = it.vod_name
                    bookInfo.book_img = it.vod_pic
                    bookInfo.new_chapter  = it.chapter_name
                    bookInfo.chapter_index  = it.read_xid
                    bookInfo.chapter_list_url  = it.chapter_url
                    SqlDataUtils.addReadHistory(bookInfo)
                    Logger.i("getVideoHistoryData","添加结果："+Unit)
                }
            }
            override fun fail(msg: String?) {

            }
        })

    }

    /**
     * Posts each shelf row with type "cases", choosing the update method by book_read_type. For
     * example, rows of types 1, 3 and 2 in that list order lead to calls to updateBookService,
     * updateVideoService and updateComicService in the same order.
     */
    var mShelfThread: Thread = object : Thread() {
        override fun run() {
            mShelfDataList.forEach {
                if (it.book_read_type == 1) {
                    updateBookService(it,"cases")
                }else if (it.book_read_type == 2) {
                    updateComicService(it,"cases")
                } else if (it.book_read_type == 3) {
                    updateVideoService(it,"cases")
                }
            }
        }
    }

    /**
     * Mirrors mShelfThread over the history list with type "read", so the same three update
     * methods serve both lists, told apart only by the type value they send.
     */
    var mHistoryThread: Thread = object : Thread() {
        override fun run() {
            mHistoryDataList.forEach {
                if (it.book_read_type == 1) {
                    updateBookService(it,"read")
                }else if (it.book_read_type == 2) {
                    updateComicService(it,"read")
                } else if (it.book_read_type == 3) {
                    updateVideoService(it,"read")

                }
            }
        }
    }

    /**
     * Runs the six fetches in a fixed order: shelf before history, and book, comic, video within
     * each. It does not wait for the upload threads, which run alongside it.
     */
    var downloadDataThread: Thread = object : Thread() {
        override fun run() {
            getBookShelfData()//小说书架
            getComicShelfData()//漫画书架
            getVideoShelfData()//短视频书架
            getBookHistoryData()//小说历史
            getComicHistoryData()//漫画历史
            getVideoHistoryData()//短视频历史
        }
    }

    /**
     * 保存小说阅读记录
     */
    private fun updateBookService(book: BookBean,type:String) {

        // Sends the row under the server's field names: name as book_name, book_img as book_pic,
        // chapter_list_url as chapter_url, new_chapter as chapter_name, chapter_index as
        // chapter_xid and page_index as chapter_page, along with the caller's "cases" or "read".
        val params = HashMap<String, Any>()
        params["type"] = type
        params["web_id"] = book.web_id
        params["book_name"] = book.name
        params["book_pic"] = book.book_img
        params["chapter_url"] = book.chapter_list_url
        params["chapter_name"] = book.new_chapter
        params["chapter_xid"] = book.chapter_index
        params["chapter_page"] = book.page_index

        RClient.getImpl(mContext, false).getBookAdd(params, object : ResponseCallBack<BookBean> {
            override fun success(resultBean: BookBean?) {
                // Success only logs; the local row is left as it is whatever the outcome.
                Logger.i(TAG,"小说"+type+"同步记录成功...")
            }

            override fun fail(msg: String?) {
                Logger.i("updateBookService","保存异常："+msg)
            }
        })

    }

    /**
     * 保存漫画阅读记录
     */
    private fun updateComicService(book: BookBean,type:String) {
        // Uses the same keys as the book upload except comic_name and comic_pic for the title and
        // cover.
        val params = HashMap<String, Any>()
        params["type"] = type
        params["web_id"] = book.web_id
        params["comic_name"] = book.name
        params["comic_pic"] = book.book_img
        params["chapter_url"] = book.chapter_list_url
        params["chapter_name"] = book.new_chapter
        params["chapter_xid"] = book.chapter_index
        params["chapter_page"] = book.page_index

        RClient.getImpl(mContext, false).getComicAdd(params, object : ResponseCallBack<ComicBean> {
            override fun success(resultBean: ComicBean?) {
                Logger.i(TAG,"同步漫画"+type+"记录成功...")
            }
            override fun fail(msg: String?) {
                Logger.i("updateComicService","保存异常："+msg)
            }
        })
    }

    /**
     * 保存短视频阅读记录
     */
    private fun updateVideoService(book: BookBean,type:String) {
        // Video rows reuse the comic keys comic_name and comic_pic but are posted through
        // getVideoAdd.
        val params = HashMap<String, Any>()
        params["type"] = type
        params["web_id"] = book.web_id
        params["comic_name"] = book.name
        params["comic_pic"] = book.book_img
        params["chapter_url"] = book.chapter_list_url
        params["chapter_name"] = book.new_chapter
        params["chapter_xid"] = book.chapter_index
        params["chapter_page"] = book.page_index

        RClient.getImpl(mContext, false).getVideoAdd(params, object : ResponseCallBack<VideoBean> {
            override fun success(resultBean: VideoBean?) {
                Logger.i(TAG,"同步影视"+type+"记录成功...")
            }
            override fun fail(msg: String?) {
                Logger.i("updateComicService","保存异常："+msg)
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returning null gives bindService clients no binder, so the service does its work only when
     * started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
