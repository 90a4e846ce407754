/*
 * Shows a book's saved bookmarks as a vertical list and hands the tapped chapter back to the
 * hosting activity. initView hides the shared catalog layout's bottom bar, seek bar and chapter
 * header, then attaches an empty ReadChapterAdapter in bookmark mode. initData fills that adapter
 * from SqlDataUtils, or shows the empty hint. It relies on the adapter that initView assigns. The
 * click listener indexes the same mChapterList that initData gives the adapter, so list positions
 * and row positions line up.
 */
package com.talnodex.yuelai.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.read.adapter.ReadChapterAdapter
import com.talnodex.yuelai.ui.base.BaseFragment
import com.talnodex.yuelai.ui.view.VerticalSeekBar
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils

import java.util.ArrayList

class FragmentChapterBookmark() : BaseFragment() {

    /** The book and type travel in the arguments, so a fragment the system recreates has them too. */
    constructor(book: BookBean, type: String) : this() {
        arguments = Bundle().apply { putSerializable("book", book); putString("type", type) }
    }

    /**
     * Read from the arguments on each access. requireArguments throws if the fragment was built
     * with the no-argument constructor and no arguments were set.
     */
    val book: BookBean get() = requireArguments().getSerializable("book") as BookBean
    val type: String get() = requireArguments().getString("type")!!

    /**
     * Replaced in initData by the loaded bookmarks; clicks index into this list, so it must stay
     * the same list the adapter shows.
     */
    private var mChapterList: MutableList<Chapter> = ArrayList()

    private lateinit var mChapterAdapter: ReadChapterAdapter

    private var showState: Boolean = true

    var recycleViewClickListener: ReadChapterAdapter.RecycleViewClickListener = object : ReadChapterAdapter.RecycleViewClickListener {

        override fun click(position: Int) {
            Logger.i("chapter_book", "当前点击：${mChapterList[position].chapter_index}")
            val intent = Intent()
            intent.putExtra("chapter_index", mChapterList[position].chapter_index)
            // Returns the bookmark's chapter_index as the activity result, then closes the
            // activity so the caller receives it.
            mActivity!!.setResult(Activity.RESULT_OK, intent)
            mActivity!!.finish()
        }
    }

    override fun getLayout() = R.layout.chapter_book_catalog_fragment

    override fun initView(rootView: View) {
        rootView.findViewById<LinearLayout>(R.id.bottom_layout).visibility = View.GONE
        var verSeek = rootView.findViewById<VerticalSeekBar>(R.id.verSeek)
        verSeek.visibility = View.GONE

        var chapterLayout = rootView.findViewById<ConstraintLayout>(R.id.layout_chapter_data)
        chapterLayout.visibility = View.GONE

        var layoutManager = LinearLayoutManager(mActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // Created without a list; rows appear only once initData calls setData.
        mChapterAdapter = ReadChapterAdapter(mActivity, null, recycleViewClickListener, -1)
        mChapterAdapter.bookmark = true

        rootView.findViewById<RecyclerView>(R.id.rv_chapter).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.rv_chapter).adapter = mChapterAdapter
    }

    override fun click(v: View?, id: Int) {
    }

    override fun initData() {
        when (type) {
            "book" -> {
            }
            "comic" -> {
            }
        }
        mChapterList = SqlDataUtils.selectAllBookmark(book)
        var chapterSize = mChapterList.size
        if(chapterSize > 0){
            rootView!!.findViewById<ImageView>(R.id.no_hint_text).visibility = View.GONE
            // The second argument is true for any vip value other than 1.
            mChapterAdapter.setData(mChapterList, QUtils.user.vip != 1)

        } else{
            rootView!!.findViewById<ImageView>(R.id.no_hint_text).visibility = View.VISIBLE
        }
    }

}
