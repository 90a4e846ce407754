/*
 * Shows web search results as list rows, with the cover size and the extra fields chosen by mType.
 * The three cases are "book", "comic" and "video". onBindViewHolder reads the row from list, sets
 * the cover size from the screen width, and loads the image. Comic covers go through
 * HeaderImageView with the request header of the site's rule; the other types load through Glide.
 * A tap on a row reaches the listener with that row's position. list may start null: getItemCount
 * treats null as empty, the add methods create the list on first use, and updateList replaces rows
 * in place.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.ui.view.HeaderImageView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

/**
 * mType is fixed for the adapter's life, so every row is bound with the same branch of
 * onBindViewHolder.
 */
class WebSearchAdapter(
    private var context: Context, private val mType: String,
    var list: MutableList<BookBean>?,
    private var onRecyclerViewClickListener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<WebSearchAdapter.Companion.AuthorOtherViewHolder>(){
    companion object {
        private const val TAG = "WebSearchAdapter"
        class AuthorOtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val layout:ConstraintLayout = itemView.findViewById(R.id.root_layout)
            val name: TextView = itemView.findViewById(R.id.item_name)
            val author: TextView = itemView.findViewById(R.id.item_author)
            val describe: TextView = itemView.findViewById(R.id.item_describe)
            val ivIcon: HeaderImageView = itemView.findViewById(R.id.item_img_view)
            val source: TextView = itemView.findViewById(R.id.item_source)
            val tv_protagonist: TextView = itemView.findViewById(R.id.item_protagonist)
            val tv_type: TextView = itemView.findViewById(R.id.item_type)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AuthorOtherViewHolder(
        LayoutInflater.from(context).inflate(R.layout.web_search_list_item, parent, false)
    )

    /**
     * The cover size follows the screen width. On a 1080 px screen a book or video cover is 270
     * wide and 337 tall (270 × 1.25 = 337.5, truncated). A comic cover is 432 wide and 302 tall.
     */
    override fun onBindViewHolder(holder: AuthorOtherViewHolder, position: Int) {
        val bean = list!![position]
        val layoutParams = holder.ivIcon.layoutParams
        Log.e(TAG, mType)
        // Any other mType leaves the cover size, the image and the describe view as they were set
        // on this holder before.
        when (mType) {
            "book" -> {
                layoutParams.width = (ScreenUtils.getDmWidth() * 0.25f).toInt()
                layoutParams.height = (layoutParams.width * 1.25f).toInt()
                holder.describe.visibility = View.VISIBLE
                holder.describe.text = bean.describe
                Glide.with(context).load(bean.book_img).error(R.mipmap.load_error_bg)
                    .placeholder(R.mipmap.load_1_bg)
                    .into(holder.ivIcon)
            }
            "comic" -> {
                layoutParams.width = (ScreenUtils.getDmWidth() * 0.4f).toInt()
                layoutParams.height = (layoutParams.width * 0.7f).toInt()
                holder.describe.visibility = View.VISIBLE
                holder.describe.text = bean.describe
                // The rule looked up for this web_id and "comic" supplies the header that the
                // image view sends with its request.
                val webRuleBean = CatchUtils.getOneRule(bean.web_id, "comic")
                val ivIcon = holder.ivIcon
                ivIcon.setUrl(bean.book_img)
                ivIcon.setHeader(webRuleBean.header)
                ivIcon.setError(R.mipmap.comic_load_bg)
                ivIcon.setPlaceholder(R.mipmap.comic_load_bg)
            }
            "video" -> {
                layoutParams.width = (ScreenUtils.getDmWidth() * 0.25f).toInt()
                layoutParams.height = (layoutParams.width * 1.25f).toInt()
                holder.tv_protagonist.visibility = View.VISIBLE
                holder.tv_type.visibility = View.VISIBLE
                // The "主演" label is added only when book_state does not already contain it, so it
                // never appears twice.
                if (bean.book_state.contains("主演")) {
                    holder.tv_protagonist.text = bean.book_state
                } else {
                    holder.tv_protagonist.text = "主演：${bean.book_state}"
                }
                holder.tv_type.text = bean.classify
                holder.describe.visibility = View.GONE
                Glide.with(context).load(bean.book_img).error(R.mipmap.comic_load_bg)
                    .placeholder(R.mipmap.comic_load_bg)
                    .into(holder.ivIcon)
            }
        }
        holder.name.text = bean.name
        holder.author.text = bean.author
        holder.source.text = bean.book_source
        // The listener gets the position from the time of binding, and fires only when
        // QUtils.isFastClick() returns true.
        holder.layout.setOnClickListener {
            if (QUtils.isFastClick()){
                onRecyclerViewClickListener.click(position)
            }
        }
    }

    override fun getItemCount() = list?.size ?:0

    /**
     * A null list is replaced by a new one before the add, and the whole list is then redrawn.
     */
    fun addList(book: BookBean) {
        if (this.list == null) {
            this.list = mutableListOf()
            this.list!!.add(book)
        } else {
            this.list!!.add(book)
        }
        notifyDataSetChanged()
    }

    fun addAllList(list: List<BookBean>) {
        if (this.list == null) {
            this.list = mutableListOf()
            this.list!!.addAll(list)
        } else {
            this.list!!.addAll(list)
        }
        notifyDataSetChanged()
    }

    /**
     * Rows match on web_id and name together. Every matching row is replaced and refreshed on its
     * own, and nothing is added when no row matches. list must not be null here.
     */
    fun updateList(book: BookBean) {
        for (i in list!!.indices) {
            val itemBean = list!![i]
            if (book.web_id == itemBean.web_id && book.name == itemBean.name) {
                this.list!![i] = book
                notifyItemChanged(i)
            }
        }
    }
}
