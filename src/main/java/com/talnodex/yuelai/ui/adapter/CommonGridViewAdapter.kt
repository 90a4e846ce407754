/*
 * Shows a grid of font entries, each with a preview image, a status line and one action button
 * whose label and click code depend on whether the entry is the font in use, not yet on disk, or
 * ready to apply. The chosen font name is read from ReadConfig once, at construction, and each
 * entry's name is compared against it in getView. Whether a font is on disk is checked by asking
 * QUtils.getFontPath for its path and reading the file length. Taps go to the
 * OnRecyclerViewIndexClick with code 1 to use or 2 to download, plus the position; setList swaps
 * the data and redraws.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.FontsBean
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.read.bean.ReadConfig
import com.talnodex.yuelai.utils.QUtils

import java.io.File

class CommonGridViewAdapter(
    var mContext: Context, var mList: List<FontsBean>?,
    var layoutId: Int, var onClick: OnRecyclerViewIndexClick
) : BaseAdapter() {
    /**
     * Name of the font in use, captured only in init, so a later change in ReadConfig is not seen
     * until a new adapter is built; an empty stored value becomes "系统字体", so it then equals only
     * an entry with that name.
     */
    var typeface: String = ""

    init {
        typeface = ReadConfig.getTypeface()
        if (typeface == "") {
            typeface = "系统字体"
        }
    }

    /**
     * Stored in the view's tag so a recycled cell reuses its looked-up views instead of calling
     * findViewById again.
     */
    class ViewHolder {
        lateinit var item_img: ImageView
        lateinit var item_state: TextView
        lateinit var item_button: TextView
        lateinit var item_pro: ProgressBar
    }

    override fun getCount(): Int {
        // mList must be set before the grid asks for rows; a null list throws here, in getItem and
        // in getView.
        return mList!!.size
    }

    override fun getItem(position: Int): Any {
        return mList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new holder is made on every call but is replaced by the tagged one when a view is
        // recycled.
        var holder = ViewHolder()
        var view = convertView
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(layoutId, null)
            holder.item_img = view!!.findViewById(R.id.item_img)
            holder.item_state = view.findViewById(R.id.font_state)
            holder.item_button = view.findViewById(com.sjm.xiaodethird.R.id.bt_download)
            holder.item_pro = view.findViewById(R.id.font_download)
            view.tag = holder;
        } else {
            holder = convertView.tag as ViewHolder
        }

        val fontsBean = mList!!.get(position)
        val fontPath = QUtils.getFontPath(mContext, fontsBean.name)
        val file = File(fontPath)

        // Entry 0 acts as the built-in default: it never reaches the download branch, never has
        // its image loaded below, and shows "默认" when not in use.
        if(position==0){
            holder.item_button.background=mContext.getDrawable(R.drawable.bg_angle_bes_3_blue)
        }
        // States are tested in order: name equals the font in use, then no bytes on disk, then
        // ready to use. Example: typeface "A" and entry 3 named "B" with a missing file gives the
        // "下载" label and click code 2.
        if (typeface == mList!!.get(position).name) {
            holder.item_button.background = mContext.getDrawable(R.drawable.bg_angle_bes_3_gray)
            holder.item_button.setTextColor(mContext.getColor(R.color.white))
            holder.item_button.text = "使用中"
            // A recycled cell may still hold another entry's listener, so a tap here does nothing.
            holder.item_button.setOnClickListener(null)
            holder.item_state.text = "已下载"

        } else if (file.length().toInt() <= 0 && position != 0) {

            holder.item_button.background = mContext.getDrawable(R.drawable.bg_angle_3_blue)
            holder.item_button.setTextColor(mContext.getColor(R.color.theme_color))

            holder.item_button.text = "下载"
            holder.item_button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onClick.click(2, position)
                }


            })
            // Until the file exists, the size text from the bean takes the place of a status.
            holder.item_state.text= mList!!.get(position).size

        } else {
            holder.item_button.background = mContext.getDrawable(R.drawable.bg_angle_bes_3_blue)
            holder.item_button.setTextColor(mContext.getColor(R.color.white))
            holder.item_button.text = "使用"
            // Code 1 asks the listener to apply this entry's font.
            holder.item_button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onClick.click(1, position)
                }
            })
            if(position==0){
                holder.item_state.text = "默认"
            }else{
                holder.item_state.text = "已下载"
            }

        }

        if (position != 0) {
            // Entry 0 keeps whatever image its cell already holds.
            QUtils.loadImage(holder.item_img, mList!!.get(position).pic)
        }
        return view!!
    }

    /**
     * Replaces the list reference rather than copying it; typeface is not reread here.
     */
    fun setList(list: List<FontsBean>) {
        mList = list
        notifyDataSetChanged()
    }
}
