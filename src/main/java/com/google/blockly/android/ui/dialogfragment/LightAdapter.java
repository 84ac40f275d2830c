/*
 * Shows light colors as bars that get shorter row by row, keeps one selected row and reports the
 * tapped color. setLightColor must supply the color array before the list is laid out, since the
 * item count and every bind read it. onClick passes the chosen color to the listener and marks the
 * old and new rows for redraw.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.blockly.android.R;

public class LightAdapter extends RecyclerView.Adapter<LightAdapter.ViewHolder>
        implements View.OnClickListener {
    private static final String TAG = LightAdapter.class.getName();
    private OnLightItemClickListener mOnPickListener;
    /**
     * -1 means no row starts selected, since no position equals it.
     */
    private int mFocusedItem = -1;
    private int[] mLightColor;
    private Context mContext;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_light, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final LightAdapter.ViewHolder holder, int position) {
        if (mOnPickListener != null) {
            holder.mContainer.setTag(position);
            holder.mContainer.setOnClickListener(this);
        }

        final boolean isFocused = (mFocusedItem == position);
        holder.mContainer.setSelected(isFocused);

        Log.d(TAG, "holder.mContainer.isSelected():" + holder.mContainer.isSelected() + " position:" + position);

        ViewGroup.LayoutParams layoutParams = holder.mContainer.getLayoutParams();
        int totalHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fragment_light_item_height);
        // Row height is the configured total divided by position + 1: row 0 gets the full height,
        // row 1 half and row 3 a quarter.
        layoutParams.height = totalHeight / (position + 1);
        holder.mContainer.setLayoutParams(layoutParams);

        StateListDrawable stateListDrawable = (StateListDrawable) holder.mContainer.getBackground();
        LayerDrawable layerDrawable = (LayerDrawable) stateListDrawable.getCurrent();

        GradientDrawable mColorShapeDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.light_color);
        // Only the row at index 7 gets a border, in the light-black color; every other row clears
        // its stroke, because a recycled holder keeps the background drawable from its earlier
        // bind.
        if (position != 7) {
            mColorShapeDrawable.setStroke(0, 0);
        } else {
            int strokeWidth = mContext.getResources().getDimensionPixelSize(R.dimen.fragment_light_item_stroke_width);
            int strokeColor = mContext.getResources().getColor(R.color.blockly_mc_light_black);
            mColorShapeDrawable.setStroke(strokeWidth, strokeColor);
        }

        mColorShapeDrawable.setColor(mLightColor[position]);
    }

    @Override
    public int getItemCount() {
        // The count is the color array's length, so setLightColor must be called before the list
        // asks for it.
        return mLightColor.length;
    }

    public void setOnPickListener(OnLightItemClickListener onItemClickListener) {
        mOnPickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position stored in onBindViewHolder; the listener receives the color
        // value, not the index.
        int position = (int) v.getTag();
        mOnPickListener.onLightItemClick(mLightColor[position]);

        // Old and new focused rows are marked changed and rebound on a later layout pass, after
        // mFocusedItem has been updated.
        notifyItemChanged(mFocusedItem);
        notifyItemChanged(position);
        mFocusedItem = position;
    }

    public void setLightColor(int[] lightColor) {
        for (int i = 0; i < lightColor.length; i++) {
            Log.d(TAG, "setLightColor lightColor[i]:" + lightColor[i]);
        }
        // Keeps a reference to the caller's array, after logging each value, so later changes to
        // it show on the next bind.
        mLightColor = lightColor;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View mContainer;

        ViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.light_container);
        }
    }

    public void setFocusedItem(int focusedItem) {
        mFocusedItem = focusedItem;
    }
}
