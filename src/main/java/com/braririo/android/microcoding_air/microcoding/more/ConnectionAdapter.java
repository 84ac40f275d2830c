/*
 * Shows ConnectableDevice names in a RecyclerView, one row per device, and keeps a single
 * highlighted row by position. setItems replaces the whole list and redraws every row. Tapping a
 * row moves the highlight by rebinding the old row and the new one. Each row stores its own
 * position as a view tag, and the adapter itself is the click listener for every row.
 */
package com.braririo.android.microcoding_air.microcoding.more;

import android.content.Context;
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
import com.braririo.lib.net.ConnectableDevice;

import java.util.ArrayList;
import java.util.List;

public class ConnectionAdapter extends RecyclerView.Adapter implements View.OnClickListener{
    public static final String TAG = ConnectionAdapter.class.getSimpleName();
    private List<ConnectableDevice> items = new ArrayList<>();
    private Context context;
    /**
     * Row 0 starts highlighted. The value is a list position, not a device, so setItems does not
     * adjust it when the list changes.
     */
    private int selectedPosition = 0;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG,"onCreateViewHolder parent:"+parent+" viewType:"+viewType);
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mc_connection, parent, false);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Log.d(TAG,"viewHolder.itemView:"+viewHolder.itemView);
        ListItemViewHolder holder = (ListItemViewHolder)viewHolder;
        holder.mName.setText(items.get(position).getName());
        holder.mItemLayout.setSelected( selectedPosition == position);
        // onClick learns which row was tapped from this tag, keyed by the layout id. The tag is
        // rewritten on every bind, so a recycled row always carries its current position.
        holder.mItemLayout.setTag(R.id.layout_mc_connection,position);
        holder.mItemLayout.setOnClickListener(this);


    }



    /**
     * Copies the devices into the adapter's own list, so later changes to the caller's list are
     * not shown until setItems runs again.
     */
    public void setItems(List<ConnectableDevice> devices) {
        items.clear();
        items.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * notifyItemChanged only schedules a rebind, so setting selectedPosition after both calls
     * still counts. For example, with row 0 highlighted and row 2 tapped, rows 0 and 2 are
     * rebound: row 0 loses the selected state and row 2 gains it.
     */
    @Override
    public void onClick(View v) {
        //set current item position
        int position = (int)v.getTag(R.id.layout_mc_connection);

        //update from last item selcted
        notifyItemChanged(selectedPosition);

        //update current  but item maybe not selected
        notifyItemChanged(position);

        //select current item from last time
        selectedPosition = position;



    }

    /**
     * The fields are package-private so the generated
     * ConnectionAdapter$ListItemViewHolder_ViewBinding, in the same package, can assign and clear
     * them when ButterKnife.bind runs.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.layout_mc_connection)
        RelativeLayout mItemLayout;
        @BindView(R.id.tv_mc_connection)
        TextView mName;
        @BindView(R.id.iv_mc_connection)
        ImageView mImage;

        ListItemViewHolder(View itemView) {
            super(itemView);
            Log.d(TAG,"ListItemViewHolder");
            ButterKnife.bind(this, itemView);
        }
    }
}
