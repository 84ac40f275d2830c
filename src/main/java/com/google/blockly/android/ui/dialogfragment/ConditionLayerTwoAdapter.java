/*
 * Shows a list of condition strings as ring-and-circle items, keeps one focused row and reports
 * taps. setConditions fills the list. The ring color, per-row drawables and condition type come
 * from setters and are read by onBindViewHolder each time a row is drawn. A tap goes through
 * onClick, which passes the row's string to the pick listener, moves the focus and marks the old
 * and new rows for redraw. When the condition type is 1, rows also load a contact avatar from the
 * shared ContactsHelper, matched to the row by index.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import com.bumptech.glide.Glide;
import com.google.blockly.android.R;

import java.util.ArrayList;
import java.util.List;

public class ConditionLayerTwoAdapter extends RecyclerView.Adapter<ConditionLayerTwoAdapter.ViewHolder>
        implements View.OnClickListener {
    private static final String TAG = ConditionLayerTwoAdapter.class.getName();
    private final List<String> mConditionList = new ArrayList<>();
    /**
     * Index of the row drawn as selected; starting at 0 means the first row is highlighted until
     * setFocusedItem or a tap changes it.
     */
    private int mFocusedItem = 0;
    private Drawable[] mDrawable;
    private Context mContext;

    private int mRingColor;
    private OnItemClickListener mOnPickListener;
    private int mConditionType;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured here because binding reads it, which works since RecyclerView creates a holder
        // before it binds one.
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_condition_layer_two, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The position is stored as the view tag so the one shared onClick can tell which row was
        // tapped; without a listener no click handler is attached.
        if (mOnPickListener != null) {
            holder.mContainer.setTag(position);
            holder.mContainer.setOnClickListener(this);
        }

        final boolean isFocused = (mFocusedItem == position);
        // Selection is set before the background is read, so the StateListDrawable's current layer
        // matches this row's state.
        holder.mContainer.setSelected(isFocused);

        StateListDrawable stateListDrawable = (StateListDrawable) holder.mContainer.getBackground();
        LayerDrawable layerDrawable = (LayerDrawable) stateListDrawable.getCurrent();

        GradientDrawable ringShapeDrawable =
                (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.rv_item_ring);
        int strokeWidth = mContext.getResources().getDimensionPixelOffset(
                R.dimen.fragment_condition_layer_one_stroke_width);
        // Selected rows get a ring in mRingColor, others a white ring of the same width.
        int strokeColor = holder.mContainer.isSelected() ? mRingColor : ContextCompat.getColor(mContext, R.color.white);
        ringShapeDrawable.setStroke(strokeWidth, strokeColor);
        // When set, mDrawable needs an entry for every row index; otherwise the inner circle is a
        // plain oval filled with the ring color.
        if (mDrawable != null) {
            layerDrawable.setDrawableByLayerId(R.id.rv_item_circle, mDrawable[position]);
        } else {
            GradientDrawable mColorShapeDrawable = new GradientDrawable();
            mColorShapeDrawable.setShape(GradientDrawable.OVAL);
            mColorShapeDrawable.setColor(mRingColor);

            layerDrawable.setDrawableByLayerId(R.id.rv_item_circle, mColorShapeDrawable);
        }

        // Type 1 rows show contact avatars. mContacts is indexed by the same position as
        // mConditionList, so both must be in the same order and mContacts at least as long. The
        // image is sized to 150 pixels square, and getPicURL adds the token to the avatar URL. For
        // any other type the name text is left as inflated.
        if (mConditionType == 1) {
            holder.mName.setText(mConditionList.get(position));
            if (ContactsHelper.getInstance().mContacts != null) {
                holder.mImageView.getLayoutParams().width = 150;
                holder.mImageView.getLayoutParams().height = 150;
                String url = ContactsHelper.getInstance().mContacts[position].getAvatarPath();
                url = ContactsHelper.getInstance().getPicURL(url);
                holder.mName.setText(mConditionList.get(position));
                Glide.with(mContext).load(url).placeholder(R.drawable.image_family_person_cover).into(holder.mImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mConditionList.size();
    }

    public void setConditions(List<String> conditions) {
        int lastSize = mConditionList.size();
        mConditionList.clear();
        mConditionList.addAll(conditions);
        // Removing the old range and then inserting the new one redraws every row; e.g. 3 old and
        // 5 new items give a removal of positions 0 to 2 and an insertion of 0 to 4.
        notifyItemRangeRemoved(0, lastSize);
        notifyItemRangeInserted(0, mConditionList.size());
    }

    public void setOnPickListener(OnItemClickListener onItemClickListener) {
        mOnPickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the adapter position set in onBindViewHolder.
        int position = (int) v.getTag();
        mOnPickListener.onItemClick(mConditionList.get(position));

        // Both the previously focused row and the tapped row are marked changed. Their rebind runs
        // on a later layout pass, after mFocusedItem is updated below, so the old row's ring turns
        // white and the new one takes the ring color.
        notifyItemChanged(mFocusedItem);
        notifyItemChanged(position);
        mFocusedItem = position;
    }

    public void setRingColor(int color) {
        mRingColor = color;
    }

    public void setDrawable(Drawable[] drawable) {
        mDrawable = drawable;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mContainer;
        ImageView mImageView;
        TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mContainer = (RelativeLayout) itemView.findViewById(R.id.layout_list);
            mImageView = (ImageView) itemView.findViewById(R.id.iv_list_icon);
            mName = (TextView) itemView.findViewById(R.id.iv_list_name);
        }
    }

    public void setFocusedItem(int focusedItem) {
        mFocusedItem = focusedItem;
    }

    public void setConditionType(int conditionType) {
        mConditionType = conditionType;
    }
}
