/*
 * Lists named sample programs with their icons and forwards a tap to a MyProgramActionListener.
 * Names live in items and icons in a separate iconIds array, both indexed by adapter position.
 * Each bound row stores its title and an offset index as view tags, and onClick turns them into
 * the listener call. The shown fragment fills it by calling clearItems, addItems and setIconIds,
 * in that order.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MicroCodingNewProgramChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final String TAG = MicroCodingNewProgramChoiceAdapter.class.getName();
    private List<String> items = new ArrayList();
    /**
     * Indexed by the same position as items, so it needs at least items.size() entries, or binding
     * fails with ArrayIndexOutOfBoundsException.
     */
    private int[] iconIds;
    private Context context;
    private MyProgramActionListener listener;

    public MicroCodingNewProgramChoiceAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder parent:" + parent + " viewType:" + viewType);
        // Kept for onBindViewHolder, which loads drawables with it. A holder is always created
        // before it is bound, so the context is set by then.
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mc_program_choice,
                        parent, false);
        return new ListItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        Log.d(TAG, "viewHolder.itemView:" + viewHolder.itemView);
        final ListItemViewHolder itemViewHolder = (ListItemViewHolder) viewHolder;
        String title = getItem(position);
        itemViewHolder.mName.setText(title);
        itemViewHolder.mImage.setImageDrawable(ContextCompat.getDrawable(context, iconIds[position]));
        itemViewHolder.mItemLayout.setOnClickListener(this);
        itemViewHolder.mItemLayout.setTag(R.id.layout_mc_my_program_list, title);
        // Stores position plus 4, and onClick adds one more. The first row therefore reaches the
        // listener as 5 and the third as 7.
        itemViewHolder.mItemLayout.setTag(R.id.iv_mc_my_program_list_icon, position + 4);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public String getItem(int position) {
        return items.get(position);
    }

    public void addItems(Collection<? extends String> items) {
        this.items.addAll(items);
        // Notifies the whole list. setIconIds does not notify, so a change of icons shows only
        // after a notify from another call.
        notifyDataSetChanged();
    }

    public void setIconIds(int[] ids) {
        this.iconIds = ids;
    }

    public void clearItems() {
        // Skips the empty case so that no zero-length removal is announced. Otherwise it removes
        // positions 0 to size-1 in a single range notification.
        if (items.size() > 0) {
            Log.d(TAG, "clear");
            int size = items.size();
            items.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public void setListener(MyProgramActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            Log.d(TAG, "onClick v:" + v);
            String id = (String) v.getTag(R.id.layout_mc_my_program_list);
            // The title tag becomes the item id, and the stored offset index arrives as position +
            // 5 through toNextIndex.
            listener.onItemAction(id, 0, toNextIndex((int) v.getTag(R.id.iv_mc_my_program_list_icon)), null);
        }
    }

    private int toNextIndex(int position) {
        // Pre-increments the parameter copy, so this simply returns position + 1.
        return ++position;
    }

    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.layout_mc_my_program_list)
        RelativeLayout mItemLayout;

        @BindView(R.id.iv_mc_my_program_list_name)
        TextView mName;

        @BindView(R.id.iv_mc_my_program_list_icon)
        ImageView mImage;

        ListItemViewHolder(View v) {
            super(v);
            Log.d(TAG, "ListItemViewHolder");
            ButterKnife.bind(this, v);
        }
    }
}
