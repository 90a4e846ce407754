/*
 * Shows shelf books as cards with a cover, name, latest web chapter and reading progress, and has
 * an optional selection mode. listState holds one checked flag per book, matched by index. The
 * init block and setList fill it with false so it has the same size as mList. setMode shows the
 * check icons, choose and chooseAll flip flags, and getDeleteList returns the checked books; each
 * redraws every row through notifyDataSetChanged. A click passes the row position to onClick, and
 * a long click passes the root view, tagged with the book id, to longClick.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

import java.util.Collections

class ShelfCartoonAdapter(
    var context: Context, var mList: List<BookBean>?,
    var onClick: OnRecyclerViewClickListener,
    var longClick: View.OnLongClickListener?
) :
    RecyclerView.Adapter<ShelfCartoonAdapter.Companion.ViewHolder>() {
    private var mode = false
    /**
     * Stays null when the adapter is built with a null list, until setList creates it.
     */
    private var listState: MutableList<Boolean>? = null

    init {
        if (mList != null) {
            listState = ArrayList()
            var i = 0
            val size = mList!!.size
            while (i < size) {
                listState!!.add(false)
                i++
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_shelf, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = mList!![position]
        QUtils.loadImage(
            holder.ivImg,
            bean.book_img,
            GlideRoundedCornersTransform(
                context,
                4f,
                GlideRoundedCornersTransform.CornerType.ALL
            )
        )
        // The layout params object is changed in place. The width is 40% of dmWidth and the height
        // is 75% of that width, so a dmWidth of 1080 gives 432 by 324.
        var params = holder.ivImg.layoutParams as ConstraintLayout.LayoutParams
        params.width = (ScreenUtils.dmWidth * 0.4f).toInt()
        params.height = (params.width * 0.75f).toInt()
        holder.tvName.text = bean.name
        // An empty latest web chapter hides its TextView rather than leaving a blank line.
        if (bean.web_new_chapter.length == 0) {
            holder.tvNewChapter.visibility = View.GONE
        } else {
            holder.tvNewChapter.visibility = View.VISIBLE
        }
        holder.tvNewChapter.text = bean.web_new_chapter
        // An empty new_chapter means nothing has been read yet; otherwise the chapter reached is
        // shown.
        holder.tvRead.text =
            if (bean.new_chapter == "") "未阅读" else "阅读到:" + bean.new_chapter
        // The position is captured at bind time. Every change calls notifyDataSetChanged, which
        // rebinds the rows, so the captured value is refreshed.
        holder.root.setOnClickListener(View.OnClickListener { v: View? ->
            onClick.click(position)
        })
        // In selection mode the icon shows this row's flag; outside it the icon is hidden.
        if (mode) {
            holder.ivState.visibility = View.VISIBLE
            if (listState!![position]) {
                holder.ivState.background = ResourcesCompat.getDrawable(
                    context.resources,
                    R.mipmap.icon_checked,
                    null
                )
            } else {
                holder.ivState.background = ResourcesCompat.getDrawable(
                    context.resources,
                    R.mipmap.icon_check_not,
                    null
                )
            }
        } else {
            holder.ivState.visibility = View.GONE
        }
        // The long-click listener receives only the view, so the book id is stored as its tag.
        holder.root.tag = bean.id
        holder.root.setOnLongClickListener(View.OnLongClickListener { v: View? ->
            longClick!!.onLongClick(
                holder.root
            )
        })
    }

    override fun getItemCount(): Int {
        return if (mList != null) mList!!.size else 0
    }

    /**
     * Toggles one row's flag, so position must fall within listState.
     */
    fun choose(position: Int) {
        listState!![position] = !listState!![position]
        notifyDataSetChanged()
    }

    /**
     * If every flag is already true, all are cleared; otherwise all are set. For example,
     * [true,false] becomes [true,true] and then [false,false] on the next call. A null or empty
     * list is left alone.
     */
    fun chooseAll() {
        if (mList != null) {
            if (mList!!.size > 0) {
                if (!listState!!.contains(false)) {
                    Collections.fill(listState, false)
                } else {
                    Collections.fill(listState, true)
                }
                notifyDataSetChanged()
            }
        }
    }

    fun setMode(mode: Boolean) {
        this.mode = mode
        notifyDataSetChanged()
    }

    /**
     * A new all-false flag list of the new size is built before the list is swapped in. Earlier
     * selections are dropped and the indices stay matched.
     */
    fun setList(list: List<BookBean>) {
        listState = ArrayList()
        var i = 0
        val size = list.size
        while (i < size) {
            listState!!.add(false)
            i++
        }
        mList = list
        notifyDataSetChanged()
    }

    /**
     * Gathers the checked books in list order; it returns an empty list when listState is null.
     */
    fun getDeleteList(): List<BookBean> {
        if (listState == null) {
            return arrayListOf()
        }
        val list = ArrayList<BookBean>()
        var i = 0
        val size = listState!!.size
        while (i < size) {
            if (listState!![i]) {
                list.add(mList!![i])
            }
            i++
        }
        return list
    }

    companion object {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var root: ConstraintLayout = itemView.findViewById(R.id.itemShelf_root)
            var ivImg: ImageView = itemView.findViewById(R.id.itemShelf_iv_icon)
            var tvName: TextView = itemView.findViewById(R.id.itemShelf_tv_name)
            var tvNewChapter: TextView = itemView.findViewById(R.id.item_new_chapter)
            var tvRead: TextView = itemView.findViewById(R.id.itemShelf_tv_chapter)
            var ivState: ImageView = itemView.findViewById(R.id.itemShelf_iv_state)
        }
    }
}
