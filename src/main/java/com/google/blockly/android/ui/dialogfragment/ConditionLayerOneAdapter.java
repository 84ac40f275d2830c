/*
 * RecyclerView adapter for a list of names with one highlighted row, drawn by restyling a layer of
 * each row's background. mFocusedItem marks the highlighted position. Binding sets the row's
 * selected state and then sets the stroke and fill of the brick layer from the two colors.
 * onClick, which the adapter implements itself for every row, reports the name and moves the
 * highlight.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;

import java.util.ArrayList;
import java.util.List;

public class ConditionLayerOneAdapter
        extends RecyclerView.Adapter<ConditionLayerOneAdapter.ViewHolder>
        implements View.OnClickListener {

    private static final String TAG = ConditionLayerOneAdapter.class.getName();
    private final List<String> mConditionList = new ArrayList<>();
    private Context mContext;
    private int mFocusedItem = 0; //此成员变量在setFocusedItem()和点击时修改，在onBindViewHolder()中用到
    private OnItemClickListener mOnPickListener;

    /**
     * Both colors start at 0, which is fully transparent, until they are set; set them before any
     * rows are bound.
     */
    private int selectedColor;
    private int unSelectedColor;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_condition_layer_one, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String category = mConditionList.get(position);

        holder.mName.setText(category);
        // Rows get the click handler only if a pick listener exists when they are bound.
        if (mOnPickListener != null) {
            holder.mContainer.setTag(position); //用tag记录放在list中的位置
            holder.mContainer.setOnClickListener(this);
        }
        //设置当前item是否处于被选中状态,设置后view的状态会在selected和default间切换
        holder.mContainer.setSelected(mFocusedItem == position);

        //背景是StateListDrawable中的LayerDrawable，通过修改图层的描边和颜色来显示选中效果
        LayerDrawable layerDrawable = (LayerDrawable) ((StateListDrawable) holder.mContainer.getBackground()).getCurrent();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.condition_layer_1_item_brick);
        // Selected rows get a stroke of the dimension width in selectedColor, while unselected
        // rows get width 0, so no outline. The fill is unSelectedColor in both cases.
        if (holder.mContainer.isSelected()) {
            gradientDrawable.setStroke(mContext.getResources().getDimensionPixelOffset(R.dimen.fragment_condition_layer_one_stroke_width), selectedColor);
            gradientDrawable.setColor(unSelectedColor);
        } else {
            gradientDrawable.setStroke(0, unSelectedColor);
            gradientDrawable.setColor(unSelectedColor);
        }

    }

    @Override
    public int getItemCount() {
        return mConditionList.size();
    }

    /**
     * Old rows are removed and notified before the new ones are added and notified, so the item
     * count matches at each notification.
     */
    public void setConditions(List<String> conditionList) {
        Log.d(TAG, "setConditions");
        int originSize = mConditionList.size();
        mConditionList.clear();
        Log.d(TAG, "setConditions mConditionList:" + mConditionList);
        notifyItemRangeRemoved(0, originSize);
        mConditionList.addAll(conditionList);
        Log.d(TAG, "setConditions mConditionList:" + mConditionList);
        notifyItemRangeInserted(0, mConditionList.size());
    }

    public void setOnPickListener(OnItemClickListener mOnPickListener) {
        this.mOnPickListener = mOnPickListener;
    }

    /**
     * Does not notify the adapter; it takes effect at the next bind.
     */
    public void setFocusedItem(int focusedItem) {
        mFocusedItem = focusedItem;
    }

    /**
     * notifyItemChanged only schedules rebinding, so the rows read the updated mFocusedItem when
     * they are bound. Example: with the highlight on 0, a click on 3 redraws rows 0 and 3.
     */
    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        mOnPickListener.onItemClick(mConditionList.get(position));
        notifyItemChanged(mFocusedItem); //刷新上一次点击后的背景，即去掉选择背景
        notifyItemChanged(position);//刷新此次点击的背景，即设置为选择背景
        mFocusedItem = position;//记录本次点击
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setUnSelectedColor(int unSelectedColor) {
        this.unSelectedColor = unSelectedColor;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mContainer;
        TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.motion_container);
            mName = itemView.findViewById(R.id.tv_item_condition_1);
        }
    }
}
