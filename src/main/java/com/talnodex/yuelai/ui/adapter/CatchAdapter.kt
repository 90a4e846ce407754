/*
 * Shows each book's chapter caching progress in a RecyclerView row, with a bar, a "now/total"
 * count and a status label, and lets the user start or pause caching from the row. The state map
 * holds which positions are caching. Each tap flips that map entry, updates the label at once, and
 * reports the new state to the click callback.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.Book
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.utils.ToastUtils

class CatchAdapter(private var context: Context,private var list:List<Book>,private var click:OnRecyclerViewIndexClick): RecyclerView.Adapter<CatchAdapter.Companion.CatchViewHolder>() {
    /**
     * Keys are adapter positions. Only true is ever stored, so an absent key means paused. Nothing
     * outside the click handler writes to it.
     */
    val state:MutableMap<Int,Boolean> =LinkedHashMap()

    companion object{
        class CatchViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val tvName:TextView=itemView.findViewById(R.id.itemCatch_tv_name)
            val tvCount:TextView=itemView.findViewById(R.id.itemCatch_tv_count)
            val tvState:TextView=itemView.findViewById(R.id.itemCatch_tv_state)
            val pb:ContentLoadingProgressBar=itemView.findViewById(R.id.itemCatch_pb)
            val ivStart:ImageView=itemView.findViewById(R.id.itemCatch_iv_start)
            val layoutStart:ConstraintLayout=itemView.findViewById(R.id.itemCatch_layout_start)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatchViewHolder {
        val view=LayoutInflater.from(context).inflate(R.layout.item_catch,parent,false)
        return CatchViewHolder(view)
    }

    override fun onBindViewHolder(holder: CatchViewHolder, position: Int) {
        // For example, chapterNumber 120 and chapterCatchNumber 45 fill the bar to 45 of 120 and
        // show "45/120".
        holder.tvName.text=list[position].name
        val max=list[position].chapterNumber
        holder.pb.max=max
        val now=list[position].chapterCatchNumber
        holder.pb.progress=now
        holder.tvCount.text="$now/$max"
        // A finished book shows "completed" whatever the map holds. Otherwise the label is
        // "caching" only when the position is marked true, and "paused" when it is missing.
        if (max==now){
            holder.tvState.text="已完成"
        }else{
            if (state[position]!=null&&state[position]!!){
                holder.tvState.text="缓存中"
            }else{
                holder.tvState.text="暂停"
            }
        }
        //启动或停止缓存
        holder.layoutStart.setOnClickListener(object :View.OnClickListener{
            // The handler uses max and now as they were when the row was bound, not later values
            // of the book.
            override fun onClick(v: View?) {
                if (max==now){
                    ToastUtils.showMessage(context,"缓存已完成")
                }else {
                    // Any stored entry counts as running. The tap removes it and sends code 0
                    // (pause); with no entry, the tap stores true and sends code 1 (start). The
                    // label is set directly rather than through a rebind.
                    if (state[position] != null) {
                        state.remove(position)
                        click.click(0, position)
                        holder.tvState.text = "暂停"
                    } else {
                        state[position] = true
                        click.click(1, position)
                        holder.tvState.text = "缓存中"
                    }
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return list.size
    }

    //更新数据
    fun setList(list:List<Book>){
        // Replaces the list reference and rebinds every row.
        this.list=list
        notifyDataSetChanged()
    }
}
