/*
 * Shows a list of program icons with one marked as selected, and reports taps to a
 * MyProgramActionListener. setIconIds supplies the drawable resource ids and so sets the row
 * count. onBindViewHolder draws each icon and stores the row position as two view tags, which
 * onClick reads back to notify the listener and move the highlight. The Context is captured from
 * the parent when holders are created and reused when binding.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;

public class MicroCodingNewProgramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final String TAG = MicroCodingNewProgramAdapter.class.getName();
    private int[] iconIds;
    private Context context;
    /**
     * Starts at 0, so the first icon shows as selected before any tap.
     */
    private int selectedPosition = 0;
    private MyProgramActionListener listener;

    public MicroCodingNewProgramAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder parent:" + parent + " viewType:" + viewType);
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mc_new_program,
                        parent, false);
        return new ListItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        Log.d(TAG, "viewHolder.itemView:" + viewHolder.itemView);
        final ListItemViewHolder itemViewHolder = (ListItemViewHolder) viewHolder;
        // Both tags hold the same position: onClick reads the first as the item id string and the
        // second as the int index.
        itemViewHolder.mItemLayout.setTag(R.id.layout_mc_my_program_list, position);
        itemViewHolder.mItemLayout.setTag(R.id.iv_mc_my_program_list_icon, position);
        itemViewHolder.mItemLayout.setOnClickListener(this);

        itemViewHolder.mImage.setImageDrawable(ContextCompat.getDrawable(context, iconIds[position]));
        // Runs on every bind, so rebinding a row is what updates its highlight after the selection
        // changes.
        itemViewHolder.mItemLayout.setSelected(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        // iconIds stays null until setIconIds is called, so it must be set before the list asks
        // for its size.
        return iconIds.length;
    }

    public void setIconIds(int[] ids) {
        this.iconIds = ids;
        notifyDataSetChanged();
    }

    public void setListener(MyProgramActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            Log.d(TAG, "onClick v:" + v);
            String id = String.valueOf(v.getTag(R.id.layout_mc_my_program_list));
            // A tap on row 2 calls onItemAction("2", 0, 2, null).
            listener.onItemAction(id, 0, (int) v.getTag(R.id.iv_mc_my_program_list_icon), null);
            int position = (int) v.getTag(R.id.layout_mc_my_program_list);
            // Rebinding both the old and the new row moves the highlight. With row 0 selected and
            // row 2 tapped, rows 0 and 2 rebind and only row 2 ends up selected. The selection
            // changes only while a listener is set.
            notifyItemChanged(selectedPosition);
            notifyItemChanged(position);
            selectedPosition = position;
        }
    }

    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.layout_mc_my_program_list)
        RelativeLayout mItemLayout;

        @BindView(R.id.iv_mc_my_program_list_icon)
        ImageView mImage;

        ListItemViewHolder(View v) {
            super(v);
            Log.d(TAG, "ListItemViewHolder");
            ButterKnife.bind(this, v);
        }
    }
}
