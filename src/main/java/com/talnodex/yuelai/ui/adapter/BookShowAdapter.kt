/*
 * Backs a list-style AdapterView with book covers and bold titles taken from mList. Each row view
 * is reused through a ViewHolder stored in its tag. The size of every cover depends on how many
 * books the list holds, and the image is loaded with rounded right corners. Every call
 * dereferences mList with !!, so it must be non-null before the adapter is used.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.BookBean
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.utils.FontUtils
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.ScreenUtils

class BookShowAdapter(
    var context: Context,
    var mList: List<BookBean>?
) : BaseAdapter() {
    /**
     * Screen width in pixels, filled in by init; getView sizes covers from
     * ScreenUtils.getDmWidth() instead.
     */
    var phone_width: Int = 0

    override fun getCount(): Int {
        return mList!!.size
    }

    override fun getItem(position: Int): Any {
        return mList!!.get(position)
    }

    /**
     * Row ids are just positions, so they are not stable across changes to the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder: ViewHolder
        var convertView = convertView
        // A row is inflated and its views are looked up only when no recycled view is passed in;
        // recycled rows reuse the holder from their tag.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(context).inflate(R.layout.inside_recommned, null)
            holder.img = convertView.findViewById<ImageView>(R.id.insideRecommend_iv_icon)
            holder.name = convertView.findViewById<TextView>(R.id.insideRecommend_tv_name)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.name.text = mList!!.get(position).name
        FontUtils.setTextBold(holder.name)

        // 按条目数（3 或 4 的倍数）调整封面尺寸
        val params = holder.img.layoutParams as LinearLayout.LayoutParams
        // The divisible-by-3 test runs first. For example, 6 books on a 1080px screen give a width
        // of 324 and a height of 405. 8 books give 226 by 282. 12 books take the 3 branch. 5 books
        // match neither branch, so the params keep whatever the view already had.
        if (mList!!.size % 3 == 0) {
            params.width = (ScreenUtils.getDmWidth() * 0.30f).toInt()
            params.height = (params.width * 1.25f).toInt()
        } else if (mList!!.size % 4 == 0) {
            params.width = (ScreenUtils.getDmWidth() * 0.21f).toInt()
            params.height = (params.width * 1.25f).toInt()
        }
        // The cover is loaded into the holder's image with a 7f radius on the right corners only.
        QUtils.loadImage(
            holder.img,
            mList!!.get(position).book_img,
            GlideRoundedCornersTransform(
                context,
                7f,
                GlideRoundedCornersTransform.CornerType.RIGHT
            )
        )
        return convertView
    }

    class ViewHolder {
        lateinit var img: ImageView
        lateinit var name: TextView
    }

    init {
        // Runs after the initializer on phone_width because Kotlin applies initializers and init
        // blocks in declaration order, so this value is kept.
        val dm = context.getResources().displayMetrics
        phone_width = dm.widthPixels // 手机屏幕的宽度
    }
}
