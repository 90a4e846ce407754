/*
 * Stores the app's reading and download data in one SQLite file, reading.db3, in the app's files
 * directory, through static helpers on a companion object. The helpers cover downloaded videos,
 * cached comic images and chapters, cached books, search and seek records, reading history, the
 * bookshelf, bookmarks, website states and measured image sizes. init must run before anything
 * else: it opens the database and creates the tables, and every other helper dereferences the
 * shared handle with !!, so an earlier call throws. Most adders look for a row with the same
 * identifying columns before inserting, and most readers map columns by position, so they rely on
 * the column order in the create statements. Comic download progress moves upward:
 * setComicImgState marks an image row done, then marks its chapter done once the done-image count
 * equals the chapter_num set by updateComicChapterState.
 */
package com.talnodex.yuelai.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.bean.ChapterCacheBean
import com.talnodex.yuelai.bean.ComicBean
import com.talnodex.yuelai.bean.ComicImgBean
import com.talnodex.yuelai.bean.VideoLoadBean
import com.talnodex.yuelai.bean.WebSiteBean

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Has no instance state; every member lives in the companion object, so callers use the class name
 * directly.
 */
class SqlDataUtils {
    companion object {
        /**
         * Shared handle for all helpers; it stays null until init assigns it.
         */
        private var db:SQLiteDatabase?=null
        var TAG = "SqlDataUtils"

        /**
         * Each create uses if not exists, so calling init again keeps existing rows, although it
         * reassigns db to a newly opened handle. SQLite accepts declared types such as integer(4)
         * or date(20) through type affinity, so addTime values are the millisecond Longs the code
         * puts in, not formatted dates.
         */
        fun init(context: Context) {
            db = SQLiteDatabase.openOrCreateDatabase(context.filesDir.toString() + "/reading.db3",null)
            db!!.execSQL("create table if not exists comic_read_img(_id integer primary key autoincrement, imgUrl varchar(100), width integer(4), height integer(4))")
            // read_history below has the same columns in the same order, which lets selectShelf
            // and selectReadHistory read the same cursor indices.
            db!!.execSQL("create table if not exists bookshelf(_id integer primary key autoincrement,  web_id integer(4),  b_type integer(2),  b_name varchar(100), b_img varchar(100), c_name varchar(100), c_list_url varchar(50), c_add_url varchar(50), c_index integer(4), page_index integer(4),  addTime date(20))")
            db!!.execSQL("create table if not exists read_history(_id integer primary key autoincrement,  web_id integer(4),  b_type integer(2),  b_name varchar(100), b_img varchar(100), c_name varchar(100), c_list_url varchar(50), c_add_url varchar(50), c_index integer(4), page_index integer(4),  addTime date(20))")
            db!!.execSQL("create table if not exists website_table( _id integer primary key autoincrement, url varchar(100), name varchar(50), w_state integer(2))")
            db!!.execSQL("create table if not exists bookmark( _id integer primary key autoincrement, web_url varchar(100), b_name varchar(50), c_name varchar(50), c_index integer(6), add_time varchar(50))")
            db!!.execSQL("create table if not exists cache_book( _id integer primary key autoincrement, web_name varchar(50), web_id integer(4), cache_type integer(6), name varchar(50), img_url varchar(100), add_time varchar(50))")
            // cache_id holds a cache_book _id. c_state is 0 while pending and 1 when done. For
            // comic chapters, chapter_num holds the expected image count that setComicImgState
            // compares against.
            db!!.execSQL("create table if not exists cache_chapter( _id integer primary key autoincrement, cache_id integer(6), c_url varchar(100), c_name varchar(50), c_index integer(6), c_text text, chapter_num integer(6), c_state integer(2))")
            // bookId is matched against cache_book ids in deleteCacheBook, and chapterId against
            // cache_chapter _id in setComicImgState. state 0 means pending and 1 means loaded.
            db!!.execSQL("create table if not exists cache_comic_img( _id integer primary key autoincrement, bookId integer(6), chapterId integer(6), img_index integer(6), url varchar(100), state integer(6), c_content text)")
            // httpUrl identifies a download in every video helper. fileNumber is the expected
            // count and loadNumber the running count, and selectVidLoad treats the download as
            // complete when they are equal.
            db!!.execSQL("create table if not exists cache_video( _id integer primary key autoincrement, name varchar(50), pic varchar(100), webId integer(6), httpUrl text, pathUrl text, fileNumber integer(6), loadNumber integer(6), add_time varchar(50))")
            db!!.execSQL("create table if not exists search_record( _id integer primary key autoincrement, search_name varchar(50), web_id integer(4), web_name varchar(50), b_type integer(4), b_name varchar(50), new_name varchar(50), img_url varchar(100), author varchar(50), details text, b_state varchar(50), classify varchar(50))")
            db!!.execSQL("create table if not exists seek_record( _id integer primary key autoincrement, name varchar(50), type varchar(50) )")
        }
        /**
         * Empties the search, seek and cache tables. It leaves the bookshelf, history, bookmarks,
         * websites, videos and image sizes. The deletes run without a transaction, so if one
         * throws, the tables already cleared stay empty and the remaining ones are skipped.
         */
        fun deleteAllCache(){
            try {
                db!!.delete("seek_record",null,null)
                db!!.delete("search_record",null,null)
                db!!.delete("cache_book",null,null)
                db!!.delete("cache_chapter",null,null)
                db!!.delete("cache_comic_img",null,null)
            }catch (e:Exception){
                Logger.i(TAG,"清理数据库缓存异常")
            }
        }
        /**
         * Returns the new row id, or 0 when a row with the same httpUrl already exists. Both
         * counters start at 0, so selectVidLoad sees 0 == 0 and returns true until
         * updateFileNUmber stores a nonzero count.
         */
        fun addLoadVideo(video: VideoLoadBean):Long{
            if (!isVideoExist(video.vodNetworkUrl)){
                val values = ContentValues()
                values.put("name",video.vodName)
                values.put("pic",video.vodPic)
                values.put("webId",video.webId)
                values.put("httpUrl",video.vodNetworkUrl)
                values.put("pathUrl",video.vodUrl)
                values.put("fileNumber",0)
                values.put("loadNumber",0)
                // add_time holds epoch milliseconds, even though the column is declared varchar.
                values.put("add_time",Date().time)
                return  db!!.insert("cache_video",null,values)
            }
            return 0
        }
        /**
         * Maps columns by position: 0 _id, 1 name, 2 pic, 3 webId, 4 httpUrl, 5 pathUrl, 6
         * fileNumber, 7 loadNumber. add_time at 8 is not read. A query that matches no rows gives
         * an empty list.
         */
        fun getVideoLoad():List<VideoLoadBean>{
            val list = mutableListOf<VideoLoadBean>()
            val cursor = db!!.rawQuery("select * from cache_video",null)
            while (cursor.moveToNext()){
                val bean = VideoLoadBean()
                bean.vid = cursor.getLong(0)
                bean.vodName = cursor.getString(1)
                bean.vodPic = cursor.getString(2)
                bean.webId = cursor.getInt(3)
                bean.vodNetworkUrl = cursor.getString(4)
                bean.vodUrl = cursor.getString(5)
                bean.fileNumber = cursor.getInt(6)
                bean.loadNumber = cursor.getInt(7)
                list.add(bean)
            }
            cursor.close()
            return list
        }
        /**
         * Uses the same positional mapping as getVideoLoad. When no row has the id, it returns a
         * freshly constructed bean with nothing set.
         */
        fun getVideoLoadById(id:Int):VideoLoadBean{
            val bean = VideoLoadBean()
            val cursor = db!!.rawQuery("select * from cache_video where _id = '$id'",null)
            if (cursor.moveToFirst()){
                bean.vid = cursor.getLong(0)
                bean.vodName = cursor.getString(1)
                bean.vodPic = cursor.getString(2)
                bean.webId = cursor.getInt(3)
                bean.vodNetworkUrl = cursor.getString(4)
                bean.vodUrl = cursor.getString(5)
                bean.fileNumber = cursor.getInt(6)
                bean.loadNumber = cursor.getInt(7)
            }
            cursor.close()
            return bean
        }
        /**
         * Counts rows with this httpUrl. Any count above zero means a download is already
         * recorded.
         */
        private fun isVideoExist(url:String):Boolean{
            val cursor = db!!.rawQuery("select count(_id) from cache_video where httpUrl = ? ",arrayOf(url))
            var n = false
            if (cursor.moveToFirst()){
                if (cursor.getInt(0)>0)
                    n = true
                cursor.close()
            }
            return n
        }
        /**
         * Writes the count only while the stored value is still 0, so the first nonzero number
         * sticks. For example, if the stored value is 0 and number is 12, the row gets 12, and a
         * later call with 15 leaves it at 12. If no row has this url, nothing happens.
         */
        fun updateFileNUmber(url:String,number:Int){
            val cursor = db!!.rawQuery("select fileNumber from cache_video where httpUrl = ?",arrayOf(url))
            if (cursor.moveToFirst()){
                val n = cursor.getInt(0)
                cursor.close()
                if (n==0){
                    val values = ContentValues()
                    values.put("fileNumber",number)
                    db!!.update("cache_video",values,"httpUrl = ?",arrayOf(url))
                }
            }
        }
        /**
         * Reads the current loadNumber, writes it plus one and returns the new value. For example,
         * a stored 7 becomes 8 and 8 is returned. If no row matches, the update changes nothing
         * and 1 is still returned.
         */
        fun updateLoadNumber(url:String):Int{
            val values = ContentValues()
            var loadNumber = 0
            val cursor = db!!.rawQuery("select loadNumber from cache_video where httpUrl = ?",arrayOf(url))
            if (cursor.moveToFirst()){
                loadNumber  = cursor.getInt(0)
                cursor.close()
            }
            values.put("loadNumber",loadNumber+1)
            db!!.update("cache_video",values,"httpUrl = ? ",arrayOf(url))
            return loadNumber+1
        }
        fun updateLoadPath(url:String,path:String){
            val values = ContentValues()
            values.put("pathUrl",path)
            db!!.update("cache_video",values,"httpUrl = ? ",arrayOf(url))
        }
        /***
         * return true为下载完成 false为下载未完成
         */
        fun selectVidLoad(url:String):Boolean{
            // Compares the two counters of the row with this url. For example, fileNumber 12 with
            // loadNumber 12 gives true and 12 with 7 gives false. When no row matches, the result
            // is false.
            val cursor = db!!.rawQuery("select fileNumber,loadNumber from cache_video where httpUrl = ?",arrayOf(url))
            var succState = false
            if (cursor.moveToFirst()){
                succState = cursor.getInt(0) == cursor.getInt(1)
                cursor.close()
            }
            return succState
        }
        /**
         * Removes only the cache_video row. No files at pathUrl are touched here.
         */
        fun deleteVidLoad(id:Int){
            db!!.delete("cache_video","_id = ?",arrayOf(id.toString()))
        }
        /**
         * Returns the stored local path, or an empty string when no row has this url.
         */
        fun selectVideoPath(url:String):String{
            val cursor = db!!.rawQuery("select pathUrl from cache_video where httpUrl = ? ",arrayOf(url))
            var path = ""
            if (cursor.moveToFirst()){
                path = cursor.getString(0)
                cursor.close()
            }
            return path
        }

        /**
         * A mid or zid of 0 is treated as unset, and such beans are ignored. A duplicate is a row
         * with the same bookId, chapterId and img_index, so one image slot is stored once. New
         * rows start with state 0 until setComicImgState marks them.
         */
        fun addComicImg(comic:ComicBean){
            if (comic.mid!=0 && comic.zid!=0) {
                if (!isComicImg(comic)) {
                    Logger.i("addComicImg", "插入漫画图片")
                    val values = ContentValues()
                    values.put("bookId", comic.mid)
                    values.put("chapterId", comic.zid)
                    values.put("img_index", comic.read_page)
                    values.put("url", comic.comicPic)
                    values.put("state", 0)
                    Logger.i("addComicImg", "漫画缓存插入记录" + db!!.insert("cache_comic_img", null, values))
                } else {
                    Logger.i("addComicImg", "漫画图片已经存在")
                }
            }
        }
        private fun isComicImg(comic: ComicBean):Boolean{
            // Counts rows for the same book, chapter and page. Any count above zero blocks the
            // insert.
            val cursor = db!!.rawQuery("select count(_id) from cache_comic_img where bookId = '${comic.mid}' and chapterId = '${comic.zid}' and img_index = ${comic.read_page}",null)
            var n = false
            if (cursor.moveToFirst()){
                if (cursor.getInt(0)>0)
                    n = true
                cursor.close()
            }
            return n
        }
        /**
         * Collects the url of every image row for the chapter. The query has no order by, so the
         * list follows whatever order SQLite returns rather than img_index. Only the image list of
         * the returned bean is filled.
         */
        fun getComicImg(cid:Int):ComicBean{
            val bean = ComicBean()
            bean.image = mutableListOf()
            val cursor = db!!.rawQuery("select url from cache_comic_img where chapterId = '$cid'",null)
            while (cursor.moveToNext()){
                bean.image!!.add(cursor.getString(0))
            }
            cursor.close()
            Logger.i("getComicImg","漫画缓存返回"+bean)
            return bean
        }
        /**
         * The update moves rows from 0 to 1 only, so repeated calls for a url already loaded
         * change no rows. The chapter is then found from the first row that has this url.
         */
        fun setComicImgState(url:String){
            val values = ContentValues()
            values.put("state",1)
            Logger.i("setComicImgState","修改状态:"+db!!.update("cache_comic_img",values,"url = ? and state = 0",arrayOf(url)) )
            val cursor = db!!.rawQuery("select chapterId from cache_comic_img where url = ?",arrayOf(url))
            if (cursor.moveToFirst()){
                val cid = cursor.getInt(0)
                cursor.close()
                // Joins the chapter's chapter_num with the count of its loaded images and counts
                // rows where the two are equal, so the result is 1 on a match and 0 otherwise. For
                // example, chapter_num 20 with 20 loaded images gives 1, and with 19 loaded images
                // gives 0.
                val cursor1 = db!!.rawQuery("select count(*) from (select _id,chapter_num from cache_chapter where _id = '$cid') as cha,(select count(_id) as img_num from cache_comic_img where chapterId = '$cid' and state = 1 ) as c_img where cha.chapter_num = c_img.img_num",null)
                if (cursor1.moveToFirst()){
                    if (cursor1.getInt(0)>0){
                        Logger.i("setComicImgState","章节查询状态"+cursor1.getInt(0))
                        Logger.i("setComicImgState","修改章节ID $cid")
                        val values = ContentValues()
                        values.put("c_state",1)
                        // Only a chapter still at c_state 0 is flipped, so completing a chapter
                        // more than once leaves it at 1.
                        Logger.i("setComicImgState","修改章节结果 "+db!!.update("cache_chapter",values,"_id = '$cid' and c_state = 0",null))
                    }
                    cursor1.close()
                }
            }
        }

        /***
         *储存记录
         */
        fun addSeekRecord(name:String,type:String){
            // Deleting the same name and type first means a repeated search gets a new, higher
            // _id. It therefore rises to the top of selectRecordByType, which orders by _id
            // descending, instead of appearing twice.
            db!!.delete("seek_record","name = ? and type = ?", arrayOf(name,type))
            val values = ContentValues()
            values.put("name",name)
            values.put("type",type)
            db!!.insert("seek_record",null, values)
        }
        /**
         * Returns record names for one type, newest first. An empty type skips the query and
         * returns an empty list.
         */
        fun selectRecordByType(type:String): ArrayList<String> {
            val list = arrayListOf<String>()
            if (type != ""){
                val cursor = db!!.rawQuery("select name,_id from seek_record where type = ? order by _id desc",arrayOf(type))
                if (cursor !=null){
                    while (cursor.moveToNext()){
                        list.add(cursor.getString(0))
                    }
                }
                cursor.close()
            }else{
                Logger.i(TAG,"查询类型为空")
            }
            return list
        }
        /**
         * Clears every seek record of the given type at once.
         */
        fun deleteRecordByType(type:String){
            db!!.delete("seek_record","type = ?", arrayOf(type))
        }

        /**
         * An empty type skips the query and gives an empty list. Rows are ordered by addTime
         * descending. c_add_url at index 7 is not read, and addTime at index 10 is only logged.
         */
        fun selectReadHistory(type:String):List<BookBean>{
            var cursor: Cursor?=null
            if (type != "")
                cursor = db!!.rawQuery("select * from read_history where b_type = ? order by addTime desc", arrayOf(type))
            val list = mutableListOf<BookBean>()
            if (cursor!=null){
                System.out.println("查询结果数量 ${cursor.count}")
                while(cursor.moveToNext()){
                    val data = BookBean()
                    data.id = cursor.getLong(0)
                    data.web_id = cursor.getInt(1)
                    data.book_read_type = cursor.getInt(2)
                    data.name = cursor.getString(3)
                    data.book_img = cursor.getString(4)
                    data.new_chapter = cursor.getString(5)
                    data.chapter_list_url = cursor.getString(6)
                    data.chapter_index = cursor.getInt(8)
                    data.page_index = cursor.getInt(9)
                    Logger.i("dataUtils","添加时间 ${cursor.getLong(10)}")
                    list.add(data)
                }
                cursor.close()
            }
            return list
        }
        fun addReadHistory(book:BookBean){
            // Existence is checked by web_id, b_name and b_type, the columns the update matches, so
            // the same name under another web_id or type gets its own row. addTime is not refreshed
            // by the update.
            if (isReadHistory(book)){
                // The arguments bind in placeholder order: the three SET values first, then the
                // three WHERE keys.
                db!!.execSQL("UPDATE read_history SET " +
                        "c_name = ?," +
                        "c_index = ?, " +
                        "page_index = ? " +
                        "where web_id = ? and b_name = ? and b_type = ?",
                        arrayOf<Any?>(book.new_chapter, book.chapter_index, book.page_index, book.web_id, book.name, book.book_read_type))
                Logger.i("sqlDataaddReadHistory",Unit.toString())
            }else{
                val values = ContentValues()
                values.put("web_id",book.web_id)
                values.put("b_type",book.book_read_type)
                values.put("b_name",book.name)
                values.put("b_img",book.book_img)
                values.put("c_name",book.new_chapter)
                values.put("c_index",book.chapter_index)
                values.put("c_list_url",book.chapter_list_url)
                values.put("page_index",book.page_index)
                // Only new rows receive addTime, which is the column selectReadHistory orders by.
                values.put("addTime",Date().time)
                db!!.insert("read_history",null, values)
            }
        }
        /**
         * Counts matches on web_id, b_name and b_type. An empty cursor counts as not present.
         */
        private fun isReadHistory(book:BookBean):Boolean{
            val cursor = db!!.rawQuery("select count(_id) from read_history where web_id = ? and b_name = ? and b_type = ?",arrayOf(book.web_id.toString(), book.name, book.book_read_type.toString()))
            var n = 0
            if (cursor.count>0 && cursor.moveToFirst())
                n = cursor.getInt(0)
            cursor.close()
            return n>0
        }
        /**
         * Deletes all history rows of one type, for every website.
         */
        fun delReadHistory(type:Int){
            db!!.delete("read_history","b_type = ?",arrayOf(type.toString()))
        }
        /**
         * 搜索记录操作
         */
        /**
         * 返回搜索记录ID
         */
        fun addSearchRecord(data:BookBean,search_name:String):Int{
            // Returns the new row id when a record is inserted. It returns 0 when the record
            // already exists or an exception is caught. If the existing row has a different
            // new_name, only new_name and details are refreshed.
            try {
                if (!selectSearchIsBotByName(data, search_name)) {
                    val values = ContentValues()
                    values.put("search_name", search_name)
                    values.put("web_id", data.web_id)
                    values.put("web_name", data.book_source)
                    values.put("b_name", data.name)
                    values.put("b_type", data.book_read_type)
                    values.put("new_name", data.new_chapter)
                    values.put("img_url", data.book_img)
                    values.put("author", data.author)
                    values.put("details", data.describe)
                    values.put("b_state", data.book_state)
                    values.put("classify", data.classify)
                    val insert = db!!.insert("search_record", null, values)
                    Logger.i("search_record", "缓存插入ID " + insert)
                    // SQLiteDatabase.insert returns -1 when the insert fails without throwing, so
                    // the caller can also receive -1 here.
                    return insert.toInt()
                } else {
                    if (!selectSearchIsNewChapter(data, search_name)) {
                        // The existence check matched b_type as well, but this update does not.
                        // Rows with the same search_name, b_name and web_id are updated whatever
                        // their type.
                        db!!.execSQL("UPDATE search_record SET new_name=? , details=? WHERE search_name = ? and b_name = ? and web_id = ?",
                                arrayOf<Any?>(data.new_chapter, data.describe, search_name, data.name, data.web_id))
                       Logger.i("search_record","修改结果："+Unit)
                    }
                }
            }catch (e:Exception){
                System.out.println("新增搜索记录失败")
            }
            return 0
        }
        /**
         * 判断搜索结果是否存在
         */
        private fun selectSearchIsBotByName(data:BookBean,search_name: String): Boolean {
            // Any exception or empty cursor gives false, which makes addSearchRecord insert a new
            // row.
            try {
                val cursor = db!!.rawQuery("select count(_id) from search_record where search_name = ? and b_type = ? and b_name = ? and web_id = ?",
                        arrayOf(search_name, data.book_read_type.toString(), data.name, data.web_id.toString()))
                if (cursor.count>0 && cursor.moveToFirst()){
                    val n = cursor.getInt(0)
                    cursor.close()
                    return n>0
                }
            }catch (e:Exception){
            }
            return false
        }
        fun selectSearchIsNewChapter(data:BookBean,search_name: String): Boolean {
            // Returns true when a row already carries this new_chapter, meaning the stored latest
            // chapter is current. addSearchRecord only updates when this is false.
            try {
                val cursor = db!!.rawQuery("select count(_id) from search_record where search_name = ? and b_name = ? and b_type = ? and new_name = ? and web_id = ?",
                        arrayOf(search_name, data.name, data.book_read_type.toString(), data.new_chapter, data.web_id.toString()))
                if (cursor.count>0 && cursor.moveToFirst()){
                    val n = cursor.getInt(0)
                    cursor.close()
                    return n>0
                }
            }catch (e:Exception){
            }
            return false
        }
        fun selectSearchByName(name: String,web_id:Int,type:Int): List<BookBean> {
            // Maps columns by position from the create order. search_name at 1, b_type at 4 and
            // _id at 0 are skipped, so book_read_type and id stay unset on the returned beans.
            val cursor = db!!.rawQuery("select * from search_record where search_name = ?  and web_id = '${web_id}' and b_type = '${type}'",arrayOf(name))
            val list = mutableListOf<BookBean>()
            if (cursor.count>0){
                while (cursor.moveToNext()){
                    val book = BookBean()
                    book.web_id = cursor.getInt(2)
                    book.book_source = cursor.getString(3)
                    book.name = cursor.getString(5)
                    book.new_chapter = cursor.getString(6)
                    book.book_img = cursor.getString(7)
                    book.author = cursor.getString(8)
                    book.describe = cursor.getString(9)
                    book.book_state = cursor.getString(10)
                    book.classify = cursor.getString(11)
                    list.add(book)
                }
            }
            cursor.close()
            return list
        }
        fun selectSourceListByName(name: String,web_id:Int,type:Int): List<BookBean> {
            // Matches on b_name rather than search_name, which gathers the same book across
            // different searches. Unlike selectSearchByName, it does not fill book_state or
            // classify.
            val cursor = db!!.rawQuery("select * from search_record where b_name = ?  and web_id = '${web_id}' and b_type = '${type}'",arrayOf(name))
            val list = mutableListOf<BookBean>()
            if (cursor.count>0){
                while (cursor.moveToNext()){
                    val book = BookBean()
                    book.web_id = cursor.getInt(2)
                    book.book_source = cursor.getString(3)
                    book.name = cursor.getString(5)
                    book.new_chapter = cursor.getString(6)
                    book.book_img = cursor.getString(7)
                    book.author = cursor.getString(8)
                    book.describe = cursor.getString(9)
                    list.add(book)
                }
            }
            cursor.close()
            return list
        }

        /**
         * 缓存表操作
         */
        /**
         * 返回0为新增失败，大于0为成功
         */
        fun addCacheBook(book: BookBean):Int{
            // A book counts as already cached when a row has the same web_url and name. web_url is
            // stored in the column named web_name. The result is the new row id, or 0 for a
            // duplicate or a caught exception.
            if (!selectCacheByUrl(book)) {
                try {
                    // The yyyy-MM-dd HH:mm text sorts in time order as a string, which the
                    // add_time desc ordering in selectAllCacheBook relies on.
                    val time = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date().time)
                    val values = ContentValues()
                    values.put("web_name", book.web_url)
                    values.put("web_id", book.web_id)
                    values.put("cache_type", book.book_read_type)
                    values.put("name", book.name)
                    values.put("img_url", book.book_img)
                    values.put("add_time", time)
                    val insert = db!!.insert("cache_book", null, values)
                    Logger.i("addCacheBook", "缓存插入ID " + insert)
                    return insert.toInt()
                } catch (e: Exception) {
                    System.out.println("新增缓存失败")
                    return 0
                }
            }
            return 0
        }
        /**
         * Removes the book row, its chapters and its comic images. It returns true only when the
         * book row and at least one chapter row were deleted, so a cached book with no chapters is
         * removed but reported as false.
         */
        fun deleteCacheBook(id:Int):Boolean{
            try {
                val n1 = db!!.delete("cache_book","_id = ?", arrayOf(id.toString()))
                val n2 = db!!.delete("cache_chapter","cache_id = ?",arrayOf(id.toString()))
                db!!.delete("cache_comic_img","bookId = ?",arrayOf(id.toString()))
                if (n1>0 && n2>0)
                    return true
            }catch (e:Exception){
                Logger.i("sqlDataUtils","删除缓存异常")
            }
            return false
        }

        fun selectAllCacheBook(type: Int): List<BookBean> {
            // Logs each row, then maps column 1 (web_name, holding the web url) back to web_url
            // and cache_type to book_read_type. Rows are ordered newest first by the
            // minute-precision add_time text.
            val cursor = db!!.rawQuery("select * from cache_book where cache_type = '$type' order by add_time desc",null)
            val list = mutableListOf<BookBean>()
            while (cursor.moveToNext()){
                Logger.i("cache_book", "_id: ${cursor.getInt(0)}" + "   网址："+cursor.getString(1)+"  网站ID："+cursor.getInt(2)+"  类型： "+cursor.getString(3)+"  书名字： "+cursor.getString(4)+"  封面地址： "+cursor.getString(5))
                val book = BookBean()
                book.id = cursor.getLong(0)
                book.web_url = cursor.getString(1)
                book.web_id = cursor.getInt(2)
                book.book_read_type = cursor.getInt(3)
                book.name = cursor.getString(4)
                book.book_img = cursor.getString(5)
                list.add(book)
            }
            cursor.close()
            return list
        }

        /**
         * Used by addCacheBook as its duplicate check. Rows match on web_url and name, not on
         * web_id.
         */
        fun selectCacheByUrl(book: BookBean):Boolean{
            val cursor = db!!.rawQuery("select count(_id) from cache_book where web_name = ? and name = ? ",arrayOf(book.web_url, book.name))
            var n = false
            if (cursor.moveToFirst()){
                if (cursor.getInt(0)>0)
                    n = true
                cursor.close()
            }
            return n
        }
        fun selectChapterCache(book: ChapterCacheBean):Boolean{
            try {
                // The duplicate key for chapters is the owning book id plus the chapter index. Any
                // exception is swallowed and reported as false.
                val cursor = db!!.rawQuery("select count(_id) from cache_chapter where cache_id = '${book.b_id}' and c_index = '${book.c_index}' ", null)
                if (cursor.count>0 && cursor.moveToFirst()){
                    val n = cursor.getInt(0)
                    cursor.close()
                    return n>0
                }
            }catch (e:Exception){
            }
            return false
        }
        fun selectCacheByName(name: String,type:Int = 1):BookBean{
            // type defaults to 1. When a row matches, only id and web_id of the first match are
            // set. Otherwise the bean is returned untouched.
            val cursor = db!!.rawQuery("select _id,web_id from cache_book where name = ? and cache_type = '$type'",arrayOf(name))
            val book = BookBean()
            if (cursor.count>0 && cursor.moveToFirst()){
                book.id = cursor.getLong(0)
                book.web_id = cursor.getInt(1)
            }
            cursor.close()
            return book
        }
        /**
         * Creates a pending chapter with empty text, c_state 0 and chapter_num 0. It returns the
         * new row id, or 0 when that book already has a chapter at this index.
         */
        fun addCacheList(book:ChapterCacheBean):Long{
            if (!selectChapterCache(book)) {
                val values = ContentValues()
                values.put("cache_id", book.b_id)
                values.put("c_url", book.url)
                values.put("c_name", book.c_name)
                values.put("c_index", book.c_index)
                values.put("c_text", "")
                values.put("c_state", 0)
                values.put("chapter_num", 0)
                return db!!.insert("cache_chapter", null, values)
            }
            return 0
        }

        fun selectChapterCacheList(id:Int): ArrayList<Chapter> {
            // Columns 5 (c_text) and 6 (chapter_num) are not read, so chapter text stays in the
            // database.
            val cursor = db!!.rawQuery("select * from cache_chapter where cache_id = '$id' ",null)
            Logger.i("selectChapterCacheList",cursor.count.toString())
            val list = arrayListOf<Chapter>()
            while (cursor.moveToNext()){
                val chapter = Chapter()
                chapter.id = cursor.getLong(0)
                chapter.bid = cursor.getInt(1)
                chapter.chapter_url = cursor.getString(2)
                chapter.name = cursor.getString(3)
                chapter.chapter_index = cursor.getInt(4)
                chapter.c_state = cursor.getInt(7)
                list.add(chapter)
            }
            cursor.close()
            return list
        }

        fun selectChapterCacheCatalog(id: Int): ArrayList<Chapter> {
            // A lighter variant that reads only id, name and state, for listing a book's chapters.
            val cursor = db!!.rawQuery("select _id,c_name,c_state from cache_chapter where cache_id = '$id' ",null)
            Logger.i("selectChapterCacheList",cursor.count.toString())
            val list = arrayListOf<Chapter>()
            while (cursor.moveToNext()){
                val chapter = Chapter()
                chapter.id = cursor.getLong(0)
                chapter.name = cursor.getString(1)
                chapter.c_state = cursor.getInt(2)
                list.add(chapter)
            }
            cursor.close()
            return list
        }
        fun selectAllChapterList(): List<ChapterCacheBean> {
            // Loads every cached chapter of every book, including its full text at index 5.
            val cursor = db!!.rawQuery("select * from cache_chapter ",null)
            Logger.i("selectChapterCacheList",cursor.count.toString())
            val list = arrayListOf<ChapterCacheBean>()
            while (cursor.moveToNext()){
                val chapter = ChapterCacheBean()
                chapter.id = cursor.getInt(0)
                chapter.b_id = cursor.getInt(1)
                chapter.url = cursor.getString(2)
                chapter.c_name = cursor.getString(3)
                chapter.c_index = cursor.getInt(4)
                chapter.c_state = cursor.getInt(7)
                chapter.c_text = cursor.getString(5)
                list.add(chapter)
            }
            cursor.close()
            return list
        }
        fun selectChapterCache(name:String,index:Int):String{
            // Joins chapters to their book by name, so a chapter is found by book name and chapter
            // index. It returns the text of the first match, or an empty string when nothing
            // matches.
            val cursor = db!!.rawQuery("select cache_chapter.c_text from cache_chapter,cache_book where  cache_book.name = ? and cache_chapter.c_index = $index and cache_chapter.cache_id = cache_book._id",arrayOf(name))
            Logger.i("selectChapterCache",cursor.count.toString())
            if (cursor.count>0){
                cursor.moveToFirst()
                Logger.i("selectChapterCache","内容查询结果："+cursor.getString(0))
                val text = cursor.getString(0)
                cursor.close()
                return text
            }
            cursor.close()
            return ""
        }
        fun selectCacheState(id:Int,type:Int = 0):Int{
            // Returns c_state only when it equals type, so the result is type when a matching row
            // exists and 0 otherwise. For example, with type 1 a finished chapter gives 1 and a
            // pending one gives 0.
            val cursor = db!!.rawQuery("select c_state from cache_chapter where _id = '$id' and c_state = '$type' ",null)
            if (cursor.moveToFirst()){
                val n = cursor.getInt(0)
                cursor.close()
                return n
            }
            return 0
        }
        fun selectCacheChapterNum(id:Int):Int{
            // Counts the finished chapters of one cached book.
            val cursor = db!!.rawQuery("select count(_id) from cache_chapter where cache_id = '$id' and c_state = 1",null)
            if (cursor.moveToFirst()){
                val n = cursor.getInt(0)
                cursor.close()
                return n
            }
            return 0
        }
        fun updateChapterCache(id:Int,text:String):Boolean{
            // Stores the text and marks the chapter done in one statement. The read-back below
            // only logs, and the function returns false in every case.
            db!!.execSQL("UPDATE cache_chapter SET c_text=? , c_state = 1 WHERE _id='${id}'", arrayOf<Any?>(text))
            Logger.i("updateChapterCache","修改结果："+Unit)
            val cursor = db!!.rawQuery("select c_text,c_state from cache_chapter where _id='${id}' ",null)
            if (cursor.moveToFirst()){
               Logger.i("updateChapterCache","  内容："+cursor.getString(0)+"  状态： "+cursor.getInt(1))
                cursor.close()
            }
            return false
        }
        fun updateComicChapterState(id:Int,num:String){
            Logger.i("updateComicChapterState","修改章节数量参数$id -- $num")
            // Sets the expected image count that setComicImgState compares with the number of
            // loaded images. num arrives as a string, and the integer column's affinity stores it
            // as a number.
            db!!.execSQL("UPDATE cache_chapter SET chapter_num=? WHERE _id= '${id}'", arrayOf<Any?>(num))
            Logger.i("updateComicChapterState","修改结果："+Unit)
        }

        /**
         * 书签表操作
         */
        fun addBookmark(data: BookBean):Boolean{
            // A bookmark is a duplicate when web_url, name and chapter_index all match. It returns
            // true only after an insert. The time text here has two spaces between date and time.
            if (!selectBookmarkByName(data)){
                try {
                    val time = SimpleDateFormat("yyyy-MM-dd  HH:mm").format(Date().time)
                    val values = ContentValues()
                    values.put("web_url", data.web_url)
                    values.put("b_name", data.name)
                    values.put("c_name", data.new_chapter)
                    values.put("c_index", data.chapter_index)
                    values.put("add_time", time)
                    db!!.insert("bookmark", null, values)
                    return true
                } catch (e: Exception) {
                    System.out.println("保存书签失败")
                }
            }
            return false
        }
        fun selectAllBookmark(data: BookBean):ArrayList<Chapter>{
            // Returns every bookmark of one book in query order. add_time text is placed in
            // end_time, and c_name becomes the chapter name.
            val cursor = db!!.rawQuery("select * from bookmark where web_url = ? and b_name = ?",arrayOf(data.web_url, data.name))
            Logger.i("selectAllBookmark",cursor.count.toString())
            val list = arrayListOf<Chapter>()
            while (cursor.moveToNext()){
                Logger.i("result_all", "_id: ${cursor.getInt(0)}" + "   地址："+cursor.getString(1)+"  名字： "+cursor.getString(2)+"  章节名字： "+cursor.getString(3)+"  章节下标： "+cursor.getInt(4)+"  添加时间： "+cursor.getString(5))
                val chapter = Chapter()
                chapter.id = cursor.getLong(0)
                chapter.name = cursor.getString(3)
                chapter.chapter_index = cursor.getInt(4)
                chapter.end_time = cursor.getString(5)
                list.add(chapter)
            }
            cursor.close()
            return list
        }
        fun selectBookmarkByName(data: BookBean):Boolean{
            Logger.i("selectBookmarkByName","请求判断参数："+data.web_url+"  -- "+data.name+"   --- "+data.chapter_index)
            // Any row for the same web url, book name and chapter index counts as existing.
            val cursor = db!!.rawQuery("select * from bookmark where web_url = ? and b_name = ? and c_index = '${data.chapter_index}'",arrayOf(data.web_url, data.name))
            val n = cursor.count>0
            cursor.close()
            return n
        }
        /**
         * Returns true unless delete throws, even when no row had that id.
         */
        fun deleteBookmark(id:Int):Boolean{
            return try {
                db!!.delete("bookmark","_id = ?",arrayOf(id.toString()))
                true
            }catch (e:Exception){
                false
            }
        }

        /**
         * Deletes by web url, book name and chapter index, the same key addBookmark uses for
         * duplicates. It returns true unless an exception occurs.
         */
        fun deleteBookmark(data: BookBean):Boolean{
            return try {
                val whereArgs = arrayOf(data.web_url,data.name,data.chapter_index.toString())
                Logger.i("sqlData","删除状态："+db!!.delete("bookmark", "web_url = ? and b_name = ? and c_index = ?",whereArgs))
                true
            }catch (e:Exception){
                false
            }
        }
        /**
         * 网站表操作
         */
        fun addWebsite(data: WebSiteBean):Int{
            // Inserts only when no row has the url. It returns 1 after the insert call and 0 for a
            // duplicate url or a caught exception.
            if (selectWebsiteNum(data.web_url)==0){
                try {
                    val values = ContentValues()
                    values.put("url", data.web_url)
                    values.put("name", data.web_name)
                    values.put("w_state", data.web_state)
                    db!!.insert("website_table",null, values)
                    return 1
                }catch (e:Exception){
                    System.out.println("保存书库失败")
                }
            }
            return 0
        }
        fun updateWebsite(data:WebSiteBean){
            Logger.i("update_data","修改状态："+data.web_state)
            // Sets the state of every row with this url.
            db!!.execSQL("UPDATE website_table SET w_state='${data.web_state}' WHERE url=?", arrayOf<Any?>(data.web_url))
        }
        fun selectWebsite(url:String):Int{
            // Returns w_state from the first row with the url, -1 for a url not in the table and 0
            // for an empty url. The while returns on its first pass, so it acts as an if.
            if (url !=""){
                val cursor = db!!.rawQuery("select * from website_table where url = ?", arrayOf(url))
                while (cursor.moveToFirst()){
                    val status = cursor.getInt(3)
                    cursor.close()
                    return status
                }
                cursor.close()
                return -1
            }else{
                return 0
            }
        }
        private fun selectWebsiteNum(url:String):Int{
            // The row count for a url, used by addWebsite to detect duplicates.
            val cursor = db!!.rawQuery("select * from website_table where url = ?", arrayOf(url))
            val n = cursor.count
            cursor.close()
            return n
        }
        fun selectAllWebsite(){
            // Writes every website row to the log and returns nothing.
            val cursor = db!!.rawQuery("select * from website_table ",null)
            Logger.i("result_all",cursor.count.toString())
            while (cursor.moveToNext()){
                Logger.i("result_all", "_id: ${cursor.getInt(0)}" + "   地址："+cursor.getString(1)+"  名字： "+cursor.getString(2)+"  状态： "+cursor.getInt(3))
            }
            cursor.close()
        }
        /**
         *修改书架记录
         */
        fun updateShelf(book:BookBean){
            // Matches by name and type. It refreshes addTime, so the book moves to the top of
            // selectShelf's newest-first order. web_id, the cover image and the urls are left as
            // stored.
            db!!.execSQL("UPDATE bookshelf SET  c_name=? ,  c_index = '${book.chapter_index}' ,   page_index = '${book.page_index}',  addTime = '${Date().time}' WHERE b_name=? and b_type = '${book.book_read_type}'",
                    arrayOf<Any?>(book.new_chapter, book.name))
            Logger.i("sqlData",Unit.toString())
        }
        fun updateShelfById(book:BookBean){
            // Matches on b_name alone, so rows of any type with that name change. It replaces
            // web_id and the chapter list url, resets page_index to 0 and leaves addTime as it
            // was.
            db!!.execSQL("UPDATE bookshelf SET c_name=?,c_index='${book.chapter_index}',web_id = '${book.web_id}', c_list_url = ?,page_index = '0' WHERE b_name=? ",
                    arrayOf<Any?>(book.new_chapter, book.chapter_list_url, book.name))
        }
        /**
         * 书架表操作
         */
        fun selectShelf(type:String):MutableList<BookBean>?{
            // An empty type returns null, while any other type returns a list that may be empty.
            // Unlike selectReadHistory, this one also reads c_add_url at index 7 into web_add_url.
            var cursor:Cursor?=null
            if (type != "")
                cursor = db!!.rawQuery("select * from bookshelf where b_type = ? order by addTime desc", arrayOf(type))
            val list = mutableListOf<BookBean>()
            if (cursor!=null){
                System.out.println("查询结果数量 ${cursor.count}")
                while(cursor.moveToNext()){
                    val data = BookBean()
                    data.id = cursor.getLong(0)
                    data.web_id = cursor.getInt(1)
                    data.book_read_type = cursor.getInt(2)
                    data.name = cursor.getString(3)
                    data.book_img = cursor.getString(4)
                    data.new_chapter = cursor.getString(5)
                    data.chapter_list_url = cursor.getString(6)
                    data.web_add_url = cursor.getString(7)
                    data.chapter_index = cursor.getInt(8)
                    data.page_index = cursor.getInt(9)
                    Logger.i("dataUtils","添加时间 ${cursor.getLong(10)}")
                    list.add(data)
                }
                cursor.close()
                return list
            }
            return null
        }

        fun selectBookIsNot(name:String,type:Int): Boolean {
            // Returns true when a shelf row with this name and type exists.
            val cursor = db!!.rawQuery("select * from bookshelf where b_name = ? and b_type = '${type}'",arrayOf(name))
            val n = cursor.count>0
            cursor.close()
            return n
        }

        fun addShelf(book: BookBean):Int{
            // An existing book is updated through updateShelf and the call returns 0. A new book
            // is inserted with the current time and returns 1. A caught exception also returns 0,
            // so 0 alone does not tell an update apart from a failure.
            if (selectBookIsNot(book.name,book.book_read_type)){
                updateShelf(book)
            }else {
                try {
                    val values = ContentValues()
                    values.put("web_id", book.web_id)
                    values.put("b_type", book.book_read_type)
                    values.put("b_name", book.name)
                    values.put("b_img", book.book_img)
                    values.put("c_name", book.new_chapter)
                    values.put("c_index", book.chapter_index)
                    values.put("c_list_url", book.chapter_list_url)
                    values.put("c_add_url", book.web_add_url)
                    values.put("page_index", book.page_index)
                    values.put("addTime", Date().time)
                    db!!.insert("bookshelf", null, values)
                    return 1
                } catch (e: Exception) {
                    System.out.println("保存书库失败")
                }
            }
            return 0
        }
        fun deleteShelf(name:String,type:String):Int{
            try{
                // Returns 1 unless delete throws, including when no row matched the name and type.
                db!!.delete("bookshelf","b_name = ? and b_type = ?", arrayOf(name,type))
            }catch (e:Exception){
                Logger.i("deleteShelf","书架删除异常$e")
                return 0
            }
            return 1
        }
        /**
         * 图片操作
         * 默认值为空，传入具体值为获取指定具体链接数据
         */
        fun getImg(url:String = ""):ComicImgBean?{
            // With the default empty url the whole table is read. moveToLast takes the last row
            // the query returns, and columns 2 and 3 give width and height. When no row is found
            // the result is null.
            val cursor:Cursor = if (url == "")
                db!!.rawQuery("select * from comic_read_img", null)
            else
                db!!.rawQuery("select * from comic_read_img where imgUrl = ?", arrayOf(url))
            val bean = if (cursor.moveToLast()) ComicImgBean(cursor.getInt(2), cursor.getInt(3)) else null
            cursor.close()
            return bean
        }
        /**
         * Always inserts, with no duplicate check, so recording a url again adds a row, and getImg
         * then reads the last one returned.
         */
        fun setImgData(url:String,w:Int,h:Int){
            try {
                val values = ContentValues()
                values.put("imgUrl", url)
                values.put("width", w)
                values.put("height", h)
                db!!.insert("comic_read_img", null, values)
            } catch (e: Exception) {
                System.out.println("保存图片大小失败")
            }
        }
    }
}
