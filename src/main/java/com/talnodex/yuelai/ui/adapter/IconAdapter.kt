/*
 * Shows a fixed set of eight avatar images in a RecyclerView and reports the tapped position to
 * the OnRecyclerViewClickListener. Positions are indices into listIcon, so the order of that list
 * decides which image a reported index refers to.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.talnodex.yuelai.R
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.utils.QUtils

class IconAdapter(private var context: Context, private var click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<IconAdapter.Companion.IconViewHolder>() {
    /**
     * Resource ids in display order: positions 0 to 3 are the boy_ images and 4 to 7 the girl_
     * images.
     */
    private val listIcon = mutableListOf<Int>(
        R.mipmap.boy_1,
        R.mipmap.boy_2, R.mipmap.boy_3, R.mipmap.boy_4, R.mipmap.girl_1, R.mipmap.girl_2,
        R.mipmap.girl_3, R.mipmap.girl_4
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_icon, parent, false)
        return IconViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        // The Glide CircleCrop transformation is passed to QUtils.loadImage together with the
        // resource id.
        QUtils.loadImage(holder.ivIcon, listIcon[position], CircleCrop())
        // The position is captured at bind time; since listIcon never changes, it stays valid for
        // the listener.
        holder.root.setOnClickListener { click.click(position) }
    }

    override fun getItemCount(): Int {
        return listIcon.size
    }

    companion object {
        class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.itemIcon_iv_icon)
            val root: ConstraintLayout = itemView.findViewById(R.id.itemIcon_root)
        }
    }
}
