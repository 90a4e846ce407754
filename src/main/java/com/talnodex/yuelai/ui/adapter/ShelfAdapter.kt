/*
 * A RecyclerView adapter that shows shelf books with a cover, name, reading progress and update
 * notice, and supports an edit mode for selecting books. The listState field holds one Boolean per
 * book, matched by index, and is rebuilt as all false whenever a list arrives. setMode shows or
 * hides the selection marks, choose and chooseAll change the flags, and getDeleteList reads back
 * the selected books. Taps report the bound position to click, and long presses pass the root
 * view, tagged with the book id, to longClick.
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

class ShelfAdapter(
    var context: Context,
    var list: MutableList<BookBean>?,
    var click: OnRecyclerViewClickListener,
    var longClick: View.OnLongClickListener?
) : RecyclerView.Adapter<ShelfAdapter.ViewHolder>() {

    //书架书籍展示类型
    private var mType = 0

    //编辑模式
    private var mode = false

    //被选中的位置
    private var listState: MutableList<Boolean>? = null

    /**
     * listState is created only when a list is given, with one false per book; with a null list it
     * stays null.
     */
    init {
        list?.let {
            listState = ArrayList()
            for (i in it.indices) {
                listState?.add(false)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_shelf, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        QUtils.loadImage(
            holder.ivIcon,
            bean.book_img,
            GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.ALL)
        )
        holder.tvName.text = bean.name
        // Shows the last-read chapter when it is non-empty, otherwise "未阅读" when nothing is
        // cached, otherwise the cache count. For example, an empty new_chapter with cache_num 3
        // gives "已缓存3章".
        holder.tvChapter.text =
            if (bean.new_chapter != "")
                "阅读到: ${bean.new_chapter}"
            else if (bean.cache_num <= 0) "未阅读"
            else "已缓存${bean.cache_num}章"

        val params = holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
        // Type 2 gives a wide cover at 40% of screen width with height three quarters of that, so
        // 1080 px gives 432×324. Other types use 25% width and 1.25 height, so 1080 px gives
        // 270×337.
        if (mType == 2) {
            params.width = (ScreenUtils.dmWidth * 0.4f).toInt()
            params.height = (params.width * 0.75f).toInt()
        } else {
            params.width = (ScreenUtils.dmWidth * 0.25f).toInt()
            params.height = (params.width * 1.25f).toInt()
        }

        //编辑模式
        if (mode) {
            holder.ivState.visibility = View.VISIBLE
            //判断是否被选中
            if (listState!![position])
                holder.ivState.background = ResourcesCompat.getDrawable(
                    context.resources, R.mipmap.shelf_selected_bg, null
                )
            else
                holder.ivState.background = ResourcesCompat.getDrawable(
                    context.resources, R.mipmap.shelf_unselected_bg, null
                )
        } else {
            holder.ivState.visibility = View.GONE
        }

        if (bean.web_new_chapter != "") {
            holder.tvWebChapter.text = "已更新 ${bean.web_new_chapter}"
            holder.tvWebChapter.visibility = View.VISIBLE
        } else {
            holder.tvWebChapter.visibility = View.GONE
        }

        // The position is captured at bind time and is the value handed to click.
        holder.root.setOnClickListener {
            click.click(position)
        }
        // The book id is stored as the view tag so the long-click listener, which receives only
        // the view, can tell which book was pressed.
        holder.root.tag = list!![position].id
        holder.root.setOnLongClickListener {
            longClick!!.onLongClick(holder.root)
        }
    }

    override fun getItemCount(): Int {
        return if (null == list) 0 else list!!.size
    }

    /**
     * listState is rebuilt before the list is swapped so that the indices stay aligned, and every
     * earlier selection is cleared.
     */
    fun replaceList(list: MutableList<BookBean>) {
        listState = ArrayList()
        for (i in list.indices) {
            listState?.add(false)
        }
        this.list = list
        notifyDataSetChanged()
    }

    fun setMode(mode: Boolean) {
        this.mode = mode
        notifyDataSetChanged()
    }

    /**
     * Does not notify, so the new cover size appears only when rows are bound again.
     */
    fun setType(type: Int) {
        mType = type
    }

    fun choose(position: Int) {
        listState!![position] = !listState!![position]
        notifyDataSetChanged()
    }

    fun chooseAll() {
        if (list != null) {
            if (list!!.size > 0) {
                // If any book is unselected, all books become selected; otherwise all become
                // unselected. With three books and two selected, one call selects all three and a
                // second call clears them.
                if (listState!!.contains(false)) {
                    Collections.fill(listState!!, true)
                } else {
                    Collections.fill(listState!!, false)
                }
                notifyDataSetChanged()
            }
        }
    }

    fun getDeleteList(): List<BookBean> {
        if (listState == null) {
            return ArrayList()
        }
        val deleteList = ArrayList<BookBean>()

        // Collects the books whose flag is set, in shelf order, and returns an empty list when
        // none are selected.
        for (i in listState!!.indices) {
            if (listState!![i]) deleteList.add(list!![i])
        }
        return deleteList
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: ConstraintLayout = itemView.findViewById(R.id.itemShelf_root)
        var tvName: TextView = itemView.findViewById(R.id.itemShelf_tv_name)
        var tvChapter: TextView = itemView.findViewById(R.id.itemShelf_tv_chapter)
        var ivIcon: ImageView = itemView.findViewById(R.id.itemShelf_iv_icon)
        var ivState: ImageView = itemView.findViewById(R.id.itemShelf_iv_state)
        var tvWebChapter: TextView = itemView.findViewById(R.id.item_new_chapter)
    }
}
