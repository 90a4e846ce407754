/*
 * Binds a list of video download records to rows showing the cover, name, status, a progress bar
 * and the size on disk, and keeps a parallel list of selection flags for a multi-select mode.
 * Download progress arrives through setState, which changes the matching record in place and
 * rebinds only that row. The selection flags share indexes with the list and are reset to all
 * false whenever replaceList swaps the data. setMode shows or hides the selection marks, choose
 * and chooseAll flip flags, and deleteList reads the selected records back out. Taps go to the
 * callback with the row position and a code.
 */
package com.talnodex.yuelai.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.talnodex.yuelai.R
import com.talnodex.yuelai.bean.VideoLoadBean
import com.talnodex.yuelai.inf.OnRecyclerViewIndexClick
import com.talnodex.yuelai.other.GlideRoundedCornersTransform
import com.talnodex.yuelai.utils.FileUtils
import com.talnodex.yuelai.utils.Logger
import com.talnodex.yuelai.utils.QUtils

import java.io.File
import java.util.Collections

class VideoDownLoadAdapter(
    var context: Context,
    var list: List<VideoLoadBean>?,
    var click: OnRecyclerViewIndexClick
) :
    RecyclerView.Adapter<VideoDownLoadAdapter.ViewHolder>() {
    /**
     * Holds one flag per item at the same index as the list; it stays null only when the adapter
     * is created with a null list.
     */
    private var listState: MutableList<Boolean>? = null
    /**
     * When true, each row shows its selection mark; it is changed only through setMode.
     */
    private var mode = false

    init {
        if (list != null) {
            listState = ArrayList()
            for (i in list!!.indices) {
                listState!!.add(false)
            }
        }
    }

    /**
     * Only the first item whose network URL equals url is updated, and only that row is rebound.
     */
    fun setState(url: String, loadNumber: Int, downState: Int) {
        // Records are matched by network URL, so an update for a URL that is not in the list
        // changes nothing.
        for (i in list!!.indices){
            if (list!!.get(i).vodNetworkUrl == url){
                list!!.get(i).downState = downState
                list!!.get(i).loadNumber = loadNumber
                notifyItemChanged(i)
                break
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: ConstraintLayout

        var tvName: TextView
        var ivIcon: ImageView
        var ivPlay: ImageView

        var tvHint: TextView

        var ivState: ImageView

        var sbDownload: ProgressBar

        var tvSize: TextView

        init {
            root = itemView.findViewById(R.id.itemShelf_root)
            tvName = itemView.findViewById(R.id.item_name)
            ivIcon = itemView.findViewById(R.id.item_image)
            ivPlay = itemView.findViewById(R.id.item_play)
            tvHint = itemView.findViewById(R.id.item_state)
            ivState = itemView.findViewById(R.id.itemShelf_iv_state)
            sbDownload = itemView.findViewById(R.id.item_sb_download)
            tvSize = itemView.findViewById(R.id.item_size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_video_dwonload, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        QUtils.loadImage(
            holder.ivIcon,
            bean.vodPic,
            GlideRoundedCornersTransform(context, 4f, GlideRoundedCornersTransform.CornerType.ALL)
        )

        holder.tvName.text = bean.vodName
        // A record counts as finished only when fileNumber is positive and loadNumber has reached
        // it; for example, 10 of 10 pieces shows the finished text and hides the bar, while
        // fileNumber 0 falls through to the downState branch.
        if (bean.fileNumber > 0 && bean.loadNumber >= bean.fileNumber) {
            holder.tvHint.text = "下载完成"
            holder.sbDownload.visibility = View.INVISIBLE
        } else {
            // The text stays empty for any downState other than 0, 1 or 2.
            var state = ""
            holder.sbDownload.visibility = View.VISIBLE
            // 0 = paused, 1 = downloading, 2 = finished
            when (bean.downState) {
                1 -> {
                    state = "下载中"
                    holder.sbDownload.progressDrawable =
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.bg_download_video_progress,
                            null
                        )
                }
                2 -> {
                    state = "下载完成"
                    holder.sbDownload.visibility = View.INVISIBLE

                }
                0 -> {
                    state = "暂停"
                    holder.sbDownload.progressDrawable =
                        ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.bg_pause_video_progress,
                            null
                        )
                }
            }
            holder.tvHint.text = state
        }
        // Max and progress are set even when the bar is hidden; for example, loadNumber 3 with
        // fileNumber 12 fills a quarter of the bar.
        holder.sbDownload.max = bean.fileNumber
        holder.sbDownload.progress = bean.loadNumber

        try {
            // The size shown is for the folder that holds the local file, not the file alone; if
            // this throws, it is logged and the size text is left unchanged.
            val file = File(bean.vodUrl)
            val parent = file.parent
            // size type 3 = megabytes
            val autoFileOrFilesSize =
                FileUtils.getAutoFileOrFilesSize(
                    parent,
                    3
                )
            holder.tvSize.text = autoFileOrFilesSize.toString() + "M"
        }catch (e:Exception){
            Logger.i("VideoDownLoadAdapter","")
        }
        // The mark reflects listState at this position, so listState must be at least as long as
        // the list.
        if (mode) {
            holder.ivState.visibility = View.VISIBLE
            if (listState!![position]) {
                holder.ivState.background = ResourcesCompat.getDrawable(
                    context.resources,
                    R.mipmap.shelf_selected_bg,
                    null
                )
            } else {
                holder.ivState.background = ResourcesCompat.getDrawable(
                    context.resources,
                    R.mipmap.shelf_unselected_bg,
                    null
                )
            }
        } else {
            holder.ivState.visibility = View.INVISIBLE
        }

        // Code 1 is sent for the play icon and code 2 for the rest of the row; the callback
        // decides what each one does.
        holder.ivPlay.setOnClickListener {
            click.click(position, 1)
        }
        holder.root.setOnClickListener {
            click.click(position, 2)
        }
        // The tag carries the record's vid, so code holding only the row view can tell which
        // record it shows.
        holder.root.tag = list!![position].vid
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    fun replaceList(list: MutableList<VideoLoadBean>) {
        // The flags are rebuilt to the new list's size with every item unselected, so earlier
        // selections never carry over.
        listState = ArrayList()
        for (i in list.indices) {
            listState!!.add(false)
        }
        this.list = list
        notifyDataSetChanged()
    }

    fun setMode(mode: Boolean) {
        this.mode = mode
        notifyDataSetChanged()
    }

    fun choose(position: Int) {
        // Flips a single flag, then rebinds every row.
        listState!![position] = !listState!![position]
        notifyDataSetChanged()
    }

    fun chooseAll() {
        if (list != null) {
            if (list!!.size > 0) {
                // Works as a toggle: if every item is already selected, all are cleared, otherwise
                // all are selected; for example, 3 of 5 selected becomes all 5, and a second call
                // clears all.
                if (!listState!!.contains(false)) {
                    Collections.fill(listState, false)
                } else {
                    Collections.fill(listState, true)
                }
                notifyDataSetChanged()
            }
        }
    }

    val deleteList: MutableList<VideoLoadBean>
        get() {
            // Returns an empty list when no flags exist.
            if (listState == null) return ArrayList()
            val selected: MutableList<VideoLoadBean> =
                ArrayList()
            // Walks the flags in index order, so the result keeps the list's order.
            for (i in listState!!.indices) {
                if (listState!![i]) {
                    selected.add(list!![i])
                }
            }
            return selected
        }

}
