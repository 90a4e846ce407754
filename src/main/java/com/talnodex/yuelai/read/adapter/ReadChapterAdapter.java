/*
 * Backs the chapter list on the reading screen: each row shows a chapter name, a state label and
 * an optional date, and the row at currentPosition is highlighted as being read. Callers move the
 * highlight with setCurrentId or setShowIndex, change the order with setSort, and swap lists with
 * setData. Positions passed in may count from the opposite end, so several methods mirror them as
 * size - position - 1. Row taps go to the RecycleViewClickListener, and in bookmark mode the state
 * label deletes that row's bookmark through SqlDataUtils and drops it from the list.
 */
package com.talnodex.yuelai.read.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talnodex.yuelai.R;
import com.talnodex.yuelai.bean.Chapter;
import com.talnodex.yuelai.utils.QUtils;
import com.talnodex.yuelai.utils.SqlDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 阅读页面-目录
 */
public class ReadChapterAdapter extends RecyclerView.Adapter<ReadChapterAdapter.ReadChapterViewHolder> {

    private Context context;
    public List<Chapter> list;
    private RecycleViewClickListener clickListener;
    private boolean userState = true;
    public boolean bookmark = false;
    /**
     * Index of the highlighted row in the current order of list.
     */
    int currentPosition;

    public ReadChapterAdapter(Context context,
                              List<Chapter> list,
                              RecycleViewClickListener clickListener,
                              int currentPosition) {
        this.context = context;
        // The constructor copies into a fresh list so that a null argument yields an empty list;
        // setData keeps the caller's list reference instead.
        this.list = new ArrayList<>();
        if (list != null) this.list.addAll(list);
        this.clickListener = clickListener;
        this.currentPosition = currentPosition;
    }

    public void setCurrentId(int currentId, int currentPosition) {
        // If the chapter at the given position lacks currentId, the position is treated as coming
        // from the reversed order and mirrored, so with 10 chapters position 2 becomes 7; both old
        // and new rows are then refreshed.
        if (list.get(currentPosition).getZid() != currentId) {
            currentPosition = list.size() - currentPosition - 1;
        }
        int oldPosition = this.currentPosition;
        this.currentPosition = currentPosition;
        notifyItemChanged(oldPosition);
        notifyItemChanged(this.currentPosition);
    }

    public void setShowIndex(int index) {
        // Only stores the index and posts no refresh, so the highlight shows on the next bind.
        this.currentPosition = index;
    }

    public void changeDownloadState(int id, int index) {
        // Uses the same mirroring as setCurrentId before clearing the chapter's text and
        // refreshing that row.
        if (list.get(index).getZid() != id) {
            index = list.size() - index - 1;
        }
        list.get(index).setText("");
        notifyItemChanged(index);
    }

    @NonNull
    @Override
    public ReadChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReadChapterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_read_chapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReadChapterViewHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.tvName.setText(list.get(position).getName());
        if (position == currentPosition) {
            holder.tvState.setText("正在阅读");
            holder.tvName.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_f03, null));
            holder.tvState.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_f03, null));
        } else {
            if (list.get(position).getC_state() == 1) {
                holder.tvState.setText("已下载");
                holder.tvState.setTextColor(context.getColor(R.color.color_99));
                holder.tvName.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_33, null));
            } else {
                holder.tvState.setText("");
                holder.tvName.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_33, null));
                holder.tvState.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.color_99, null));
            }
        }
        // An empty end_time hides the date view, and end_time must not be null or this throws.
        if (!list.get(position).getEnd_time().equals("")) {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(list.get(position).getEnd_time());
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }
        // The delete click captures the position at bind time, so after a removal
        // notifyDataSetChanged rebinds every row to refresh the captured positions.
        if (bookmark) {
            holder.tvState.setBackground(context.getDrawable(R.mipmap.icon_bookmark_del));
            ViewGroup.LayoutParams layoutParams = holder.tvState.getLayoutParams();
            // The label is resized to a square through QUtils.px2dip with 25 as input.
            layoutParams.width = QUtils.Companion.px2dip(context, 25);
            layoutParams.height = QUtils.Companion.px2dip(context, 25);
            holder.tvState.setOnClickListener(v -> {
                // 删除书签
                SqlDataUtils.Companion.deleteBookmark((int) list.get(position).getId());
                list.remove(position);
                notifyDataSetChanged();
            });
        }
        holder.layoutRoot.setOnClickListener(v -> {
            if (clickListener != null) clickListener.click(position);
        });
    }

    /**
     * 排序
     * @param isSort true 按自然顺序排序，false 反转当前顺序
     */
    public void setSort(boolean isSort) {
        if (isSort) {
            Collections.sort(list);
        } else {
            Collections.reverse(list);
        }
        // Mirrors the highlight, which keeps it on the same chapter when the new order is exactly
        // the reverse of the old: with 10 chapters, index 3 becomes 6.
        currentPosition = list.size() - currentPosition - 1;
        notifyDataSetChanged();
    }

    public void setData(List<Chapter> list, boolean isLogin) {
        this.list = list;
        this.userState = isLogin;
        notifyDataSetChanged();
    }

    public void setData(List<Chapter> list, boolean isLogin, int currentPosition) {
        this.list = list;
        this.userState = isLogin;
        // The passed position counts from the other end, so with 20 chapters a value of 0
        // highlights row 19.
        this.currentPosition = list.size() - currentPosition - 1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // setData can store a null list, which shows as zero rows here.
        return list == null ? 0 : list.size();
    }

    static class ReadChapterViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvState, tvDate;
        ConstraintLayout layoutRoot;

        public ReadChapterViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.itemReadChapter_tv_name);
            tvState = itemView.findViewById(R.id.itemReadChapter_tv_state);
            layoutRoot = itemView.findViewById(R.id.itemReadChapter_layout_root);
            tvDate = itemView.findViewById(R.id.tv_date);
        }
    }

    public interface RecycleViewClickListener {
        void click(int position);
    }
}
