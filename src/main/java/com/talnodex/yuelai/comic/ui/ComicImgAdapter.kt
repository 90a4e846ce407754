/*
 * Displays a comic chapter as a vertical list of page images, one row per URL in mData. Each bind
 * looks up the book's "comic" rule by web_id and, only when that rule has a header, loads the page
 * at full screen width with that header attached. When showAd is set, selected rows also show a
 * full-screen block whose buttons, like the image itself, report to the shared
 * OnRecyclerViewClickListener with codes 0, 1 and 2. setList grows the page list and swaps the
 * book, and clearList empties it.
 */
package com.talnodex.yuelai.comic.ui

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.ui.view.HeaderImageView
import com.talnodex.yuelai.utils.CatchUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

class ComicImgAdapter constructor(
    mContext: Activity,
    bookBean: BookBean,
    mData: MutableList<String>?,
    onClick: OnRecyclerViewClickListener
) : RecyclerView.Adapter<ComicImgAdapter.Companion.IconViewHolder>() {
    var showAd: Boolean = false
    var mContext: Activity = mContext
    private var bookBean: BookBean = bookBean
    /**
     * A null list means no pages. The first list given, whether through the constructor or
     * setList, becomes the adapter's own list, and later setList calls append into it.
     */
    var mData: MutableList<String>? = null
    var onClick: OnRecyclerViewClickListener = onClick
    var phoneWidth = 0

    init {
        this.mData = mData
        phoneWidth = ScreenUtils.getDmWidth()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.item_comic_img, null, false)
        return IconViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        // The rule is looked up again on every bind, so a book swapped in by setList applies to
        // rows bound afterwards.
        val rule = CatchUtils.getOneRule(
            bookBean.web_id,
            "comic"
        )
        // Without a header the image view gets no URL, size or placeholder, and a recycled row
        // keeps whatever it last showed.
        if (rule.header != null) {
            val params = holder.ivIcon.layoutParams as ConstraintLayout.LayoutParams
            val dm = mContext.resources.displayMetrics
            params.width = dm.widthPixels
            holder.ivIcon.layoutParams = params
            val imgUrl = mData!![position]
            Log.e("book", imgUrl)
            holder.ivIcon.setUrl(imgUrl)
            holder.ivIcon.setFixed(true)
            holder.ivIcon.setHeader(rule.header!!)
            holder.ivIcon.setError(R.mipmap.comic_load_bg)
            holder.ivIcon.setPlaceholder(R.mipmap.load_1_bg)
        }
        if (showAd) {
            // every 20th page after the first 20 may carry the read-last ad block
            if (position > 20 && position % 20 == 0) {
                val bean = QUtils.initBean!!
                val ads = bean.adsList
                val last = ads!!.readLast!!
                // Only a read-last ad of type 3 shows the block. Any other type hides it, even on
                // a qualifying row.
                if (last.type == 3) {
                    holder.adLayout.visibility = View.VISIBLE
                    holder.tvHint.visibility = View.VISIBLE
                    val params = holder.adLayout.layoutParams
                    params.height = ScreenUtils.getHeight(mContext)
                    holder.adLayout.layoutParams = params
                    // The block is one screen tall with a quarter-screen top gap, so a 2000 px
                    // screen gives a 500 px gap.
                    holder.adLayout.setPadding(0, ScreenUtils.getHeight(mContext) / 4, 0, 0)

                    holder.cLayout.visibility = View.VISIBLE
                    holder.btVideo.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onClick.click(1)
                        }
                    })
                    holder.btVip.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            onClick.click(2)
                        }
                    })
                } else {
                    holder.adLayout.visibility = View.GONE
                    holder.tvHint.visibility = View.GONE
                    holder.cLayout.visibility = View.GONE
                }
            } else {
                // A recycled row may have shown the ad block, so ordinary pages hide it again.
                holder.adLayout.visibility = View.GONE
                holder.tvHint.visibility = View.GONE
                holder.cLayout.visibility = View.GONE
            }
        }
        // Code 0 means the page itself was tapped, as distinct from the ad buttons' 1 and 2.
        holder.ivIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClick.click(0)
            }
        })
    }

    override fun getItemCount(): Int {
        return if (mData == null) 0 else mData!!.size
    }

    /**
     * Appending keeps the existing pages, and notifyDataSetChanged rebinds every row.
     */
    fun setList(list: MutableList<String>, b: BookBean) {
        bookBean = b
        if (mData == null) {
            mData = list
        } else {
            mData!!.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun clearList() {
        // Dropping the list makes getItemCount return 0, and the next setList then adopts its
        // argument instead of appending to it.
        mData = null
    }

    companion object {
        /**
         * Caches the row's child views once, so binds skip repeated findViewById lookups.
         */
        class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ivIcon: HeaderImageView = itemView.findViewById(R.id.item_img)
            var adLayout: ConstraintLayout = itemView.findViewById(com.sjm.xiaodethird.R.id.ad_layout)
            var ivAd: RelativeLayout = itemView.findViewById(R.id.iv_ad)
            var tvHint: TextView = itemView.findViewById(R.id.hint_text)
            var btVideo: TextView = itemView.findViewById(R.id.bt_video)
            var btVip: TextView = itemView.findViewById(R.id.bt_vip)
            var cLayout: LinearLayout = itemView.findViewById(R.id.click_layout)
        }
    }
}
