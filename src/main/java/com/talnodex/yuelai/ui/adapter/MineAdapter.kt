/*
 * Lists the options of the settings screen in a RecyclerView, where each row shows the option's
 * drawable, its name and a right-hand text. A tap on a row reports its position to the
 * OnRecyclerViewClickListener. Only the row named "清除缓存" fills the right-hand text, using the
 * cache size from GlideUtils. Every other row sets it to empty, so a recycled row does not carry
 * that size over.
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
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.ui.fragment.FragmentMine
import com.talnodex.yuelai.utils.GlideUtils

class MineAdapter(
    private var context: Context,
    private var list: List<FragmentMine.SettingOption>?,
    private var clickListener: OnRecyclerViewClickListener
) :
    RecyclerView.Adapter<MineAdapter.Companion.MineViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MineViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_mine, parent, false)
        return MineViewHolder(view)
    }

    override fun onBindViewHolder(holder: MineViewHolder, position: Int) {
        // The option's res id is applied as the icon's background, not its image source, and must
        // name a drawable.
        holder.ivIcon.background =
            ResourcesCompat.getDrawable(context.resources, list!![position].res, null)
        holder.tvName.text = list!![position].name
        holder.layout.setOnClickListener {
            clickListener.click(position)
        }

        // The row is found by its display text, so renaming that option stops the cache size from
        // showing.
        if (list!![position].name == "清除缓存") {
            try {
                // Any exception while measuring the cache is swallowed, and the text is left
                // unchanged.
                holder.tvRight.text = (GlideUtils.getTotalCacheSize(context))
            } catch (e: Exception) {

            }

        } else {
            holder.tvRight.text = ("")
        }
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows instead of throwing, so onBindViewHolder is not reached
        // with a null list.
        return list?.size ?: 0
    }

    companion object {
        class MineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.itemMine_iv_icon)
            val tvName: TextView = itemView.findViewById(R.id.itemMine_tv_name)
            val layout: ConstraintLayout = itemView.findViewById(R.id.itemMine_root)
            val tvRight: TextView = itemView.findViewById(R.id.right_ic)
        }
    }
}
