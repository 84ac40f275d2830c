/*
 * Feeds a RecyclerView of program icons and tracks which one is selected. setIconIds supplies
 * drawable resource ids and refreshes the list. Each bound row stores its position in tags on its
 * layout and registers the adapter itself as that layout's click handler. A click passes the
 * position to the registered MyProgramActionListener, then moves the selection and rebinds the old
 * and new rows so that only one row shows as selected. The context used to load drawables is taken
 * from the parent in onCreateViewHolder.
 */
package com.braririo.android.microcoding_air.microcoding.editprogram;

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

public class MicroCodingEditProgramAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private static final String logTag = MicroCodingEditProgramAdapter.class.getName();

    private Context context;
    private int iconIds[];
    private MyProgramActionListener itemClickListener;
    /**
     * Position of the highlighted row; 0 until setSelectedPosition or a click changes it.
     */
    private int selectedPosition = 0;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        Log.d(logTag, "onCreateViewHolder parent:" + parent + " viewType:" + viewType);
        context = parent.getContext();
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mc_edit_program, parent, false);
        return new ListItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                 int position) {

        Log.d(logTag, "viewHolder.itemView:" + viewHolder.itemView);

        ListItemViewHolder holder = (ListItemViewHolder) viewHolder;

        // The same position is stored under two tag keys; onClick reads one as the project id
        // string and the other as the icon id.
        holder.mItemLayout.setTag(R.id.layout_mc_my_program_list, position);
        holder.mItemLayout.setTag(R.id.iv_mc_my_program_list_icon, position);
        holder.mItemLayout.setOnClickListener(this);

        holder.mImage.setImageDrawable(ContextCompat.getDrawable(context, iconIds[position]));
        // Recycled rows may carry an old selected state, so every bind sets the flag explicitly.
        holder.mItemLayout.setSelected((selectedPosition == position) ? true : false);


    }

    @Override
    public int getItemCount() {
        // The count comes straight from the icon array given to setIconIds.
        return iconIds.length;
    }

    public void setIconIds(int iconsList[]) {
        this.iconIds = iconsList;
        notifyDataSetChanged();
    }

    public void setItemClickListener(MyProgramActionListener listener) {
        this.itemClickListener = listener;
    }

    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.layout_mc_my_program_list)
        RelativeLayout mItemLayout;
        @BindView(R.id.iv_mc_my_program_list_icon)
        ImageView mImage;

        ListItemViewHolder(View view) {
            super(view);
            Log.d(MicroCodingEditProgramAdapter.logTag, "ListItemViewHolder");

            ButterKnife.bind(this, view);
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {

            Log.d(logTag, "onClick v:" + v);

            // Tapping row 3 sends "3" as the project id, action 0, icon id 3 and no program; the
            // edit presenter stores that icon id as its icon index.
            itemClickListener.onItemAction(String.valueOf(v.getTag(R.id.layout_mc_my_program_list)), 0, (int) v.getTag(R.id.iv_mc_my_program_list_icon), null);

            int currentPosition = (int) v.getTag(R.id.layout_mc_my_program_list);
            // The previous row is rebound to clear its highlight and the tapped row to set it;
            // selectedPosition is updated just below, before the rows are redrawn.
            notifyItemChanged(selectedPosition);
            notifyItemChanged(currentPosition);
            selectedPosition = currentPosition;
        }
    }
}
