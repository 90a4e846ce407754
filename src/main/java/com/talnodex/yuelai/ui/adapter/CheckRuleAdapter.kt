/*
 * Shows a list of rule strings as numbered rows, with each number drawn on a rounded, coloured
 * background. A null list yields no rows.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.utils.QUtils

class CheckRuleAdapter(private val context: Context,private val list:List<String>?):RecyclerView.Adapter<CheckRuleAdapter.RuleViewHolder>(){
    /**
     * Built once and assigned to every row's title, so all rows share this one drawable.
     */
    private val drawable= QUtils.getGradientDrawable(context,2, R.color.login_view_account)

    class RuleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var tvTitle:TextView=itemView.findViewById(R.id.itemCheckRule_tv_title)
        var tvText:TextView=itemView.findViewById(R.id.itemCheckRule_tv_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
        //绑定布局
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_check_rule, null)
        return RuleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
        // Numbers start from 1, so position 0 shows "1".
        holder.tvTitle.text=(position+1).toString()
        holder.tvTitle.background=drawable
        holder.tvText.text=list!![position]
    }

    //数据条目
    override fun getItemCount(): Int {
        return if (list!=null) list.size else 0
    }
}
