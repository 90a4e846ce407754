/*
 * Lists websites in one of two modes picked with setShowType, and each row ends with a five-star
 * score built from web_score. In mode 2 the rows are sources for one item: the source named
 * through setShowUrl is tinted, and only the others forward taps to the listener. In mode 1 the
 * rows are sites with an on/off switch, whose state is read from and written to the database
 * through SqlDataUtils. Binding reads show_type, show_id and show_name each time. Because the
 * setters do not notify, they must run before the list is drawn or refreshed.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.kyleduo.switchbutton.SwitchButton
import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.WebSiteBean
import com.talnodex.yuelai.inf.OnRecyclerViewClickListener
import com.talnodex.yuelai.utils.QUtils
import com.talnodex.yuelai.utils.SqlDataUtils

import kotlin.random.Random

class WebsiteListAdapter(
    private var context: Context, var list: MutableList<WebSiteBean>?,
    private var onRecyclerViewClickListener: OnRecyclerViewClickListener
) : RecyclerView.Adapter<WebsiteListAdapter.Companion.ViewHolder>() {
    companion object {
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rootlayout: ConstraintLayout = itemView.findViewById(R.id.root_layout)
            val big_web: TextView = itemView.findViewById(R.id.big_website)
            val score: LinearLayout = itemView.findViewById(R.id.score_layout)
            val chapter: TextView = itemView.findViewById(R.id.newest_chapter)
            val source: TextView = itemView.findViewById(R.id.item_source)
            val sw_change: SwitchButton = itemView.findViewById(R.id.sw_button)

        }
    }

    /**
     * Every row inflates the same website_item layout whatever the mode.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.website_item, parent, false)
    )

    /**
     * The mode is read again on every bind, so a change of show_type reaches only the rows bound
     * after it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        if (show_type == 2) {
            holder.sw_change.visibility = View.GONE
            // The badge shows the first character of web_source, so web_source must not be empty.
            holder.big_web.text = bean.web_source.subSequence(0, 1)
            holder.chapter.text = bean.newest_chapter
            holder.source.text = "来源：${bean.web_source}"
            holder.score.removeAllViews()
            // The current source (same show_id and show_name) is tinted and gets no click
            // listener, and a recycled row's old one is cleared. Only the other sources are
            // clickable.
            if (bean.webId == show_id && bean.web_name == show_name) {
                holder.rootlayout.setOnClickListener(null)
                holder.big_web.background = QUtils.getGradientDrawable(context, 40, R.color.theme_color)
                holder.chapter.setTextColor(context.getColor(R.color.theme_color))
            } else {
                holder.big_web.background = QUtils.getGradientDrawable(context, 40, R.color.color_d0)
                holder.chapter.setTextColor(context.getColor(R.color.black))
                holder.rootlayout.setOnClickListener {
                    onRecyclerViewClickListener.click(position)
                }
            }
        } else if (show_type == 1) {
            holder.sw_change.visibility = View.VISIBLE
            // In mode 1 the badge shows the first character of web_name, and the URL goes in the
            // source line.
            holder.big_web.text = bean.web_name.subSequence(0, 1)
            holder.source.text = "来源：${bean.web_url}"
            holder.chapter.text = bean.web_name
            holder.score.removeAllViews()
            // Switch state comes from the database: 1 means enabled. A recycled row's old listener
            // is removed first, so setting the state writes nothing for its previous bean.
            holder.sw_change.setOnCheckedChangeListener(null)
            holder.sw_change.isChecked = (SqlDataUtils.selectWebsite(bean.web_url) == 1)
            holder.rootlayout.background = QUtils.getGradientDrawable(context, 10, R.color.white)
            holder.sw_change.setOnCheckedChangeListener { buttonView, isChecked ->
                bean.web_state = if (isChecked) 1 else 0
                SqlDataUtils.updateWebsite(bean)
            }
            // nextInt(6) gives an index from 0 to 5 into arrBgColor, so a row's badge colour can
            // change each time it is rebound.
            val nextInt = Random.nextInt(6)
            holder.big_web.background =
                QUtils.getGradientDrawable(context, 40, arrBgColor[nextInt])
        } else {
            // With any other show_type only the stars are rebuilt, and the text keeps whatever an
            // earlier bind put there.
            holder.score.removeAllViews()
        }
        // All five stars share one LayoutParams with a 10 px left margin. Their 25 × 25 sizes are
        // in pixels.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(10, 0, 0, 0)
        for (i in 0..4) {
            val textView = TextView(context)
            textView.width = 25
            textView.height = 25
            textView.layoutParams = layoutParams
            // Star i is full when web_score is above i. A score of 3 fills stars 0 to 2 and leaves
            // 3 and 4 empty; a score of 5 or more fills all five, and 0 or less fills none.
            if (bean.web_score > i) {
                textView.setBackgroundResource(R.mipmap.whole_star)
            } else {
                textView.setBackgroundResource(R.mipmap.star_no_click)
            }
            holder.score.addView(textView)
        }
    }

    override fun getItemCount() = list?.size ?: 0

    /**
     * show_id and show_name pick the current source in mode 2. show_type starts at 0, which
     * matches neither mode.
     */
    private var show_id = 0
    private var show_type = 0
    private var show_name = ""

    /**
     * With the default index of -1 the item is appended. Any other index only switches to replace
     * mode: its value is ignored, and the first row with the same webId is replaced. If no row has
     * that webId, nothing changes.
     */
    fun setList(data: WebSiteBean, index: Int = -1) {
        if (list == null) {
            list = mutableListOf()
        }
        if (index != -1) {
            for (i in list!!.indices) {
                if (list!![i].webId == data.webId) {
                    list!![i] = data
                    notifyDataSetChanged()
                    return
                }
            }
            return
        }
        list!!.add(data)
        notifyDataSetChanged()
    }

    fun setShowType(type: Int) {
        show_type = type
    }

    /**
     * The pair matches a row only when webId and web_name are both equal, so two sources with the
     * same id but different names stay apart.
     */
    fun setShowUrl(webId: Int, name: String) {
        show_id = webId
        show_name = name
    }

    /**
     * Property initializers run when the adapter is built, so this array is ready before any row
     * is bound even though it is declared last.
     */
    private val arrBgColor = intArrayOf(
        R.color.color_website_1, R.color.color_website_2, R.color.color_website_3,
        R.color.color_website_4, R.color.color_website_5, R.color.color_website_6,
        R.color.color_website_7
    )
}
