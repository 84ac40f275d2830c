/*
 * RecyclerView adapter that lists names and keeps one row highlighted. mFocusedItem holds the
 * highlighted position: binding marks that row as selected, and a click reports the row's name to
 * the OnPickListener and moves the highlight.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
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

public class CallFunctionAdapter extends RecyclerView.Adapter<CallFunctionAdapter.ViewHolder> {

    private static final String TAG = CallFunctionAdapter.class.getName();
    private Context mContext;
    private final List<String> mConditionList = new ArrayList<>();
    private int mFocusedItem = 0; //此成员变量在setFocusedItem()和点击时修改，在onBindViewHolder()中用到
    private OnPickListener mOnPickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_call_function, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String functionName = mConditionList.get(position);

        holder.mTvFunctionName.setText(functionName);
        holder.mContainer.setSelected(mFocusedItem == position);

        // Click handling is wired only when a pick listener is already set at bind time; rows
        // bound earlier stay unclickable until they are rebound.
        if (mOnPickListener != null) {
            holder.mContainer.setTag(position); //用tag记录放在list中的位置
            holder.mContainer.setOnClickListener(mOnClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return mConditionList.size();
    }

    /**
     * Replaces the whole list and notifies removal of every old row and insertion of every new
     * one, so all rows are rebound. Example: 3 old names and 5 new ones notify removal of 0..2 and
     * insertion of 0..4.
     */
    void setConditions(List<String> conditionList) {
        int originSize = mConditionList.size();
        Log.d(TAG, "conditionList:" + conditionList);
        mConditionList.clear();
        mConditionList.addAll(conditionList);
        notifyItemRangeRemoved(0, originSize);
        notifyItemRangeInserted(0, mConditionList.size());
    }

    void setOnPickListener(OnPickListener mOnPickListener) {
        this.mOnPickListener = mOnPickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mContainer;
        TextView mTvFunctionName;

        ViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.layout_call_function);
            mTvFunctionName = itemView.findViewById(R.id.tv_function_name);
        }
    }

    /**
     * One listener serves every row. notifyItemChanged only schedules a rebind, so the rows still
     * see mFocusedItem updated after the two calls. Example: with the highlight on 2, a click on 5
     * rebinds rows 2 and 5, leaving only row 5 selected.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            mOnPickListener.onPick(mConditionList.get(position));
            notifyItemChanged(mFocusedItem); //刷新上一次点击后的背景，即去掉选择背景
            notifyItemChanged(position);//刷新此次点击的背景，即设置为选择背景
            mFocusedItem = position;//记录本次点击
        }
    };

    /**
     * Does not notify the adapter; the new highlight appears when rows are next bound.
     */
    public void setFocusedItem(int focusedItem) {
        mFocusedItem = focusedItem;
    }
}
