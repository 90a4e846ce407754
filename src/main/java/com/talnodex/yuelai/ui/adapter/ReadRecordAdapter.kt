/*
 * Shows book records as shelf rows, each with a name, an author, a reading-progress or cache line,
 * and a cover image sized from the screen width. mType, set through setType, picks the cover size
 * inside onBindViewHolder, so it should be set before rows are bound. The adapter does not refresh
 * rows itself when the type changes. Tapping a row hands its bound position to the click listener.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

class ReadRecordAdapter(var context: Context, var list: List<BookBean>?, var click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<ReadRecordAdapter.ReadViewHolder>() {
    /**
     * Cover size mode: 2 selects a wide landscape cover, and every other value selects the default
     * portrait size.
     */
    private var mType = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_shelf, parent, false)
        return ReadViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReadViewHolder, position: Int) {
        holder.tvName.text = list!![position].name
        if (list!![position].author.isEmpty()){
            holder.author.visibility=View.GONE
        } else {
            // recycled holders may have been hidden for an earlier item
            holder.author.visibility=View.VISIBLE
        }
        holder.author.text = list!![position].author

        // The last-read chapter takes precedence, and the cache count is shown only when no
        // chapter is set and at least one chapter is cached.
        if (list!![position].new_chapter!=""){
            holder.tvChapter.text = "阅读到 " + list!![position].new_chapter
        }else{
            if (list!![position].cache_num>0){
                holder.tvChapter.text ="已缓存" + list!![position].cache_num+"章 "
            }
        }

        val params = holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
        // For example, with dmWidth 1080, type 2 gives a 432 x 324 cover, and any other type gives
        // 270 x 337, since 337.5 is truncated by toInt.
        when (mType) {
            2 -> {
                params.width = (ScreenUtils.dmWidth * 0.4f).toInt()
                params.height = (params.width * 0.75f).toInt()
            }
            3 -> {
                params.width = (ScreenUtils.dmWidth * 0.25f).toInt()
                params.height = (params.width * 1.25f).toInt()
            }
            else -> {
                params.width = (ScreenUtils.dmWidth * 0.25f).toInt()
                params.height = (params.width * 1.25f).toInt()
            }
        }
        QUtils.loadImage(
            holder.ivIcon,
            list!![position].book_img,
            GlideRoundedCornersTransform(context, 0f, GlideRoundedCornersTransform.CornerType.ALL)
        )

        // The listener receives the position captured at bind time.
        holder.layout.setOnClickListener {
            click.click(position)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Only rows bound after this call use the new size, and rows already on screen keep their old
     * cover dimensions until they are rebound.
     */
    fun setType(type: Int) {
        mType = type
    }

    inner class ReadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: ConstraintLayout = itemView.findViewById(R.id.itemShelf_root)
        var ivIcon: ImageView = itemView.findViewById(R.id.itemShelf_iv_icon)
        var tvName: TextView = itemView.findViewById(R.id.itemShelf_tv_name)
        var tvChapter: TextView = itemView.findViewById(R.id.item_new_chapter)
        var author: TextView = itemView.findViewById(R.id.itemShelf_tv_chapter)

    }
}
