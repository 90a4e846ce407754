/*
 * Shows a list of feedback entries in a RecyclerView, with one row per FeedbackBean holding its
 * text, a replied or not-replied label and its add time. onCreateViewHolder inflates each row, and
 * onBindViewHolder fills it. Tapping a row's layout reports the bound position to the supplied
 * click listener.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.FeedbackBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener

class OpinionFeedbackAdapter(var context: Context, var list: List<FeedbackBean>?, var click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<OpinionFeedbackAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View = LayoutInflater.from(context).inflate(R.layout.item_opinion_feedback, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvTitle.text = list!![position].text
        // A reply value of exactly 1 shows the replied label, and any other value, including 0,
        // shows the not-replied label.
        if (list!![position].reply == 1) {
            holder.tvState.text = "已回复"
        } else {
            holder.tvState.text = "未回复"
        }
        holder.time.text = list!![position].addtime
        // The listener receives the position captured when this row was bound.
        holder.layout.setOnClickListener {
            click.click(position)
        }
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so the list!! reads in onBindViewHolder are only reached
        // with a non-null list.
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: ConstraintLayout = itemView.findViewById(R.id.layout)
        var tvTitle: TextView = itemView.findViewById(R.id.item_title)
        var tvState: TextView = itemView.findViewById(R.id.item_state)
        var time: TextView = itemView.findViewById(R.id.item_time)
    }


}
