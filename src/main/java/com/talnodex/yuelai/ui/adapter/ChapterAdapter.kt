/*
 * Lists a book's chapters with the name cut to 20 characters and a free tag or lock icon that
 * depends on the chapter's pay flag and the user's VIP level. A tap reports the chapter to the
 * callback. The adapter keeps its own copy of the chapters, which setList refills and setSort
 * reorders in place. The mType field decides what the callback receives.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.Chapter
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.utils.QUtils

class ChapterAdapter(
    private val context: Context,
    list: List<Chapter>?,
    private val recycleViewClickListener: OnRecyclerViewIndexClick?
) :
    RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder>() {
    //定义数组
    private var mList: MutableList<Chapter>? = null
    /**
     * Set from outside. When it equals "comic", taps report the chapter id instead of its
     * position.
     */
    var mUrl=""
    var mType=""

    //各条目的绑定控件
    class ChapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.itemChapter_tv_name)
        var tvFree: TextView = itemView.findViewById(R.id.itemChapter_tv_free)
        var ivLock: ImageView = itemView.findViewById(R.id.itemChapter_iv_lock)
        var ivImg:ImageView=itemView.findViewById(R.id.item_img)
        var layoutRoot: RelativeLayout = itemView.findViewById(R.id.itemChapter_layout_root)
    }

    //创建ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
        //绑定布局
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_chapter_dir, null)
        return ChapterViewHolder(view)
    }

    //绑定数据
    override fun onBindViewHolder(holder: ChapterViewHolder, position: Int) {
        // 20字符截断
        var name= mList!![position].name
        // A 25-character name becomes its first 20 characters plus "...", 23 characters in all. A
        // name of exactly 20 characters is left whole.
        if (name.length>20){
            name=name.substring(0,20)+"..."
        }
        holder.tvName.text=name

        //根据当前VIP等级、以设置是否免费
        if (mList!![position].pay==0){
            holder.tvFree.visibility=View.VISIBLE
            holder.ivLock.visibility=View.GONE
        }else if (QUtils.user.vip==1){
            holder.tvFree.visibility=View.GONE
            holder.ivLock.visibility=View.GONE
        }else{
            holder.tvFree.visibility=View.GONE
            holder.ivLock.visibility=View.VISIBLE
        }
        //设置数据，匹对类型
        if (mType=="comic"){
            holder.layoutRoot.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    recycleViewClickListener?.click(mList!![position].id.toInt(), mList!![position].pay)
                }
            })
        }else{
            holder.layoutRoot.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    recycleViewClickListener?.click(position, mList!![position].pay)
                }
            })
        }
    }

    //数据量
    override fun getItemCount(): Int {
        return if (mList != null) mList!!.size else 0
    }

    //接收数据，直接赋值
    fun setList(list: List<Chapter>?) {
        // Clears and refills the same list rather than replacing it. The argument must not be
        // null.
        mList!!.clear()
        mList!!.addAll(list!!)
        notifyDataSetChanged()
    }

    //升降序排列
    fun setSort(sort: Boolean) {
        // true sorts by Chapter's natural order. false reverses the current order, so two calls
        // with false restore the order from before them.
        if (sort) {
            mList!!.sort()
        } else {
            mList!!.reverse()
        }
        notifyDataSetChanged()
    }

    /**
     * Copies the constructor list so that later changes to the caller's list do not touch the
     * adapter. A null list starts it empty.
     */
    init {
        mList = ArrayList()
        if (list != null) {
            mList!!.addAll(list)
        }
    }
}
