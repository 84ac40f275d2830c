/*
 * Shows the user's saved programs as a scrolling list and turns taps on each row into program
 * actions. The fragment fills the list through clear and addAll. onBindViewHolder copies each
 * program's name and icon index into view tags and registers the adapter as the click listener for
 * the row's tappable controls. onClick reads those tags back and calls the MyProgramActionListener
 * with action 0 (open), 1 (delete) or 2 (rename). Deleting takes two steps: the delete button
 * reveals a confirmation panel, and only its yes button fires the action.
 */
package com.braririo.android.microcoding_air.microcoding.myprogram;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.utils.ResourceArrayCache;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MicroCodingMyProgramAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private static final String TAG = MicroCodingMyProgramAdapter.class.getName();

    /**
     * Holds the eight views of one row, and the constructor binds them from itemView, so the
     * fields can be used as soon as construction returns.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.mc_my_program_item_layout)
        RelativeLayout mItemLayout;
        @BindView(R.id.mc_my_program_image)
        CircleImageView mImage;
        @BindView(R.id.mc_my_program_name)
        TextView mName;

        @BindView(R.id.mc_my_program_rename)
        Button mRename;

        @BindView(R.id.mc_my_program_delete)
        Button mDelete;

        @BindView(R.id.layout_delete)
        RelativeLayout mLayoutDelete;

        @BindView(R.id.mc_my_program_delete_no)
        Button mCiDeleteNo;

        @BindView(R.id.mc_my_program_delete_yes)
        Button mCiDeleteYes;


        ListItemViewHolder(View itemView) {
            super(itemView);
            Log.d(TAG, "ListItemViewHolder");
            ButterKnife.bind(this, itemView);
        }
    }

    private Context mContext;
    /**
     * Positions passed to getProgram and onBindViewHolder index straight into this list, so every
     * change must be followed by a matching notify call.
     */
    private List<MCProgram> data = new ArrayList<>();
    /**
     * Stays null until setListener is called, and until then onClick ignores every tap.
     */
    private MyProgramActionListener mListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder parent:" + parent + " viewType:" + viewType);

        mContext = parent.getContext();

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mc_my_program, parent, false);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Log.d(TAG, "viewHolder.itemView:" + viewHolder.itemView);
        ListItemViewHolder holder = (ListItemViewHolder) viewHolder;
        MCProgram item = getProgram(position);
        holder.mName.setText(item.getName());
        holder.mItemLayout.setOnClickListener(this);
        // Tags are keyed by view ids so one view can carry several values: the row holds both the
        // name and the icon index for opening, while rename and delete-yes hold only the name.
        holder.mItemLayout.setTag(R.id.mc_my_program_item_card, item.getName());
        holder.mItemLayout.setTag(R.id.mc_my_program_image, item.getIconIndex());
        holder.mRename.setTag(R.id.mc_my_program_item_card, item.getName());
        holder.mRename.setOnClickListener(this);
        holder.mDelete.setOnClickListener(this);
        // Holders are reused for other positions, so the panel is hidden on each bind; otherwise a
        // panel left open would show on the next program the holder displays.
        holder.mLayoutDelete.setVisibility(View.GONE);
        // Taps on the panel background match no case in onClick, so they are swallowed without any
        // action.
        holder.mLayoutDelete.setOnClickListener(this);
        holder.mCiDeleteNo.setOnClickListener(this);
        holder.mCiDeleteYes.setOnClickListener(this);
        holder.mCiDeleteYes.setTag(R.id.mc_my_program_item_card, item.getName());
        final int[] programIcons = ResourceArrayCache.getResourceIntArray(holder.itemView.getResources(), R.array.img_mc_program_choice_new);
        // The icon index selects straight from the cached resource array, so index 3 picks the
        // fourth drawable, and an index beyond the array's length throws
        // ArrayIndexOutOfBoundsException.
        holder.mImage.setImageResource(programIcons[item.getIconIndex()]);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public MCProgram getProgram(int position) {
        return data.get(position);
    }

    public void addAll(Collection<? extends MCProgram> data) {
        Log.d(TAG, "addDataAll: data:" + data);
        // Appends to what is already there, so callers wanting a fresh list call clear first, as
        // the fragment does.
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        if (data.size() > 0) {
            Log.d(TAG, "clear");
            // The count is saved before clearing because notifyItemRangeRemoved needs the old
            // size: 5 items give a removal of positions 0 to 4. An already-empty list sends no
            // notification.
            final int size = data.size();
            data.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public void setListener(MyProgramActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            Log.d(TAG, "onClick v:" + v);
            switch (v.getId()) {
                case R.id.mc_my_program_item_layout:
                    // action 0: open
                    mListener.onItemAction((String) v.getTag(R.id.mc_my_program_item_card), 0, (int) v.getTag(R.id.mc_my_program_image), null);
                    break;
                case R.id.mc_my_program_rename:
                    // action 2: rename
                    mListener.onItemAction((String) v.getTag(R.id.mc_my_program_item_card), 2, -1, null);
                    break;
                case R.id.mc_my_program_delete_yes:
                    ((View) v.getParent().getParent()).findViewById(R.id.layout_delete).setVisibility(View.GONE);
                    // action 1: delete
                    mListener.onItemAction((String) v.getTag(R.id.mc_my_program_item_card), 1, -1, null);
                    break;
                case R.id.mc_my_program_delete_no:
                    ((View) v.getParent().getParent()).findViewById(R.id.layout_delete).setVisibility(View.GONE);
                    break;
                case R.id.mc_my_program_delete:
                    ((View) v.getParent().getParent()).findViewById(R.id.layout_delete).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
