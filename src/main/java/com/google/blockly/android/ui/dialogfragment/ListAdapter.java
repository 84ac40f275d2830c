/*
 * Adapter that shows a list of strings as ring-and-circle items with one selected entry, and
 * reports taps by string. Each bind colors the selected item's ring with mRingColor and the other
 * rings with a white resource color. It fills circles with mCircleColor and shows either a
 * drawable from mDrawableId or a plain swatch with the name text. The color, focus and drawable
 * setters only store values, so they take effect at the next bind, such as after setList.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> implements View.OnClickListener {
    private static final String TAG = ListAdapter.class.getName();

    private Context mContext;
    private List<String> mList = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private int mRingColor;
    private int mCircleColor;
    /**
     * Adapter position of the selected item; setList does not reset it.
     */
    private int mFocusedItem = 0;

    /**
     * Drawable resource per position, where 0 or a null array means no icon; it is indexed by
     * position, so it needs an entry for every list item.
     */
    private int[] mDrawableId;

    @Override
    public void onClick(View view) {
        // The tag is the position stored at bind time. The old index is refreshed before it is
        // overwritten: tapping item 5 while 2 is selected redraws items 2 and 5 and leaves 5
        // selected.
        int focusItem = (int) view.getTag();
        mOnItemClickListener.onItemClick(mList.get(focusItem));
        notifyItemChanged(mFocusedItem);
        notifyItemChanged(focusItem);
        mFocusedItem = focusItem;
    }

    @Override
    public ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is captured here and reused by onBindViewHolder, which RecyclerView only
        // calls on holders it created.
        mContext = parent.getContext();
        View inflater = LayoutInflater.from(mContext).inflate(R.layout.item_list, parent, false);
        return new ViewHolder(inflater);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mOnItemClickListener != null) {
            holder.mContainer.setTag(position);
            holder.mContainer.setOnClickListener(this);
        }
        String name = mList.get(position);

        holder.mTvName.setText(name);
        // The selected state must be set before getCurrent below, which returns the state-list
        // layer that matches it.
        holder.mContainer.setSelected(mFocusedItem == position);

        StateListDrawable stateListDrawable = (StateListDrawable) holder.mContainer.getBackground();
        LayerDrawable layerDrawable = (LayerDrawable) stateListDrawable.getCurrent();
        GradientDrawable ringDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.rv_item_ring);
        GradientDrawable circleDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.rv_item_circle);

        int strokeValue = mContext.getResources().getDimensionPixelSize(R.dimen.layout_list_ring_stroke);
        int selectedColor = holder.mContainer.isSelected() ? mRingColor : mContext.getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white);

        ringDrawable.setStroke(strokeValue, selectedColor);
        circleDrawable.setColor(mCircleColor);

        // Without an icon, the name text is shown over a color swatch; with one, the name is
        // hidden.
        if (mDrawableId == null || mDrawableId[position] == 0) {
            holder.mIvIcon.setImageDrawable(new ColorDrawable(mCircleColor));
            holder.mTvName.setVisibility(View.VISIBLE);
        } else {
            holder.mIvIcon.setImageDrawable(ContextCompat.getDrawable(mContext, mDrawableId[position]));
            holder.mTvName.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setList(List<String> data) {
        int initCount = mList.size();
        mList.clear();
        mList.addAll(data);
        // Old rows are reported removed and new rows inserted; for example, replacing 3 items with
        // 5 gives remove 0..3, then insert 0..5.
        notifyItemRangeRemoved(0, initCount);
        notifyItemRangeInserted(0, mList.size());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setRingColor(int color) {
        mRingColor = color;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setFocusedItem(int item) {
        mFocusedItem = item;
    }

    public void setDrawableId(int[] drawableId) {
        mDrawableId = drawableId;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mIvIcon;
        TextView mTvName;
        RelativeLayout mContainer;

        public ViewHolder(View itemView) {
            super(itemView);

            mContainer = (RelativeLayout) itemView.findViewById(R.id.layout_list);
            mIvIcon = (ImageView) itemView.findViewById(R.id.iv_list_icon);
            mTvName = (TextView) itemView.findViewById(R.id.iv_list_name);
        }
    }
}
