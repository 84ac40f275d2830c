/*
 * Lets the user choose one entry of a list field through an RvListView dialog. setField stores the
 * field and, for an editable block, attaches one click listener to this view and to each label or
 * input on the block. A click made while the block is still editable opens the dialog. The dialog
 * receives the field, its play seconds, the block color, the title and the current name, plus a
 * shared ListAdapter filled with the field's names, images and selected index. Picking an item
 * writes the name to the field and the dialog, and reports a change through the controller's save
 * callback when the name differs.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.ListAdapter;
import com.google.blockly.android.ui.dialogfragment.OnItemClickListener;
import com.google.blockly.android.ui.dialogfragment.RvListView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldInput;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCRvList;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCRvListView extends RelativeLayout implements FieldView {

    private static final String TAG = BasicFieldMCRvListView.class.getName();

    protected RvListView mRvListView;
    protected AppCompatActivity mActivity;
    protected ListAdapter mListAdapter;
    protected Context mContext;
    protected FieldMCRvList mFieldMCRvList = null;
    private BlocklyController mBlocklyContoller;

    public BasicFieldMCRvListView(Context context) {
        super(context);
        mListAdapter = new ListAdapter();
        initBlockView(context);
    }

    public BasicFieldMCRvListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListAdapter = new ListAdapter();
        initBlockView(context);
    }

    public BasicFieldMCRvListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mListAdapter = new ListAdapter();
        initBlockView(context);
    }

    private void initBlockView(Context context) {
        mContext = context;
        // The context must be an AppCompatActivity, otherwise the cast throws. The activity
        // supplies the fragment manager and the resources.
        mActivity =(AppCompatActivity) context;
        mRvListView = new RvListView();
    }

    private void setClickListener() {
        setOnClickListener(mClickListener);
        for (Field field : getField().getBlock().getFieldLabels()) {
            // Entries that are FieldInput get the listener as FieldInput. Every other entry is
            // cast to FieldLabel, so any other field type would throw here.
            if(field instanceof FieldInput) {
                ((FieldInput)field).setOnClickListener(mClickListener);
            } else {
                ((FieldLabel)field).setOnClickListener(mClickListener);
            }
        }
    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Editability is checked again at click time, because listeners stay attached after
            // setField.
            if(getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void showDialogFragment() {
        // The field and its play seconds are given to the dialog before show. The colors, title
        // and name are set after it.
        mRvListView.setField(getField());
        mRvListView.setPlaySec(mFieldMCRvList.getPlaySec());
        mRvListView.show(mActivity.getSupportFragmentManager(), "mc_block_rv_list_view");
        mRvListView.setTopLayoutColor(mFieldMCRvList.getBlock().getColor());
        mRvListView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));
        mRvListView.setListTitle(mFieldMCRvList.getListTitle(mContext));
        mRvListView.setName(mFieldMCRvList.getSelectedDisplayName());
        // A drawable-array id of 0 gives the adapter null images.
        mListAdapter.setDrawableId(loadDesImgArrayFromResource(mFieldMCRvList.getDrawableIdArray()));
        mListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(String name) {
                // The save callback fires only when the picked name differs from the current one.
                // Re-picking the same name still updates the dialog and the tracker.
                if(!name.equals(mFieldMCRvList.getSelectedDisplayName())) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                mFieldMCRvList.setSelectedDisplayName(name);
                mRvListView.setName(name);
                mRvListView.updateTextView();
                Log.d(TAG, "onClick playBtnCircleMid");
                ButtonActionTracker.getInstance(mContext).playBtnCircleMid();
            }
        });
        mListAdapter.setList(mFieldMCRvList.getDisplayNames());
        // The selected index is set after the list, so the focus applies to the new names.
        mListAdapter.setFocusedItem(mFieldMCRvList.getSelectedIndex());

        mRvListView.setListAdapter(mListAdapter);

    }

    /**
     * Turns a typed-array resource into resource ids, one per entry, with 0 for entries that are
     * not resource references. A resId of 0 returns null. The TypedArray is recycled before
     * returning.
     */
    private int[] loadDesImgArrayFromResource(int resId) {
        if(resId == 0) {
            return null;
        }
        TypedArray ar = mActivity.getResources().obtainTypedArray(resId);
        final int len = ar.length();
        int[] intArr = new int[len];
        for(int i = 0; i < ar.length(); i++) {
            intArr[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();
        return intArr;
    }

    @Override
    public Field getField() {
        return mFieldMCRvList;
    }

    @Override
    public void setField(Field field) {
        // null is allowed here for unlinkField. A non-null field must be a FieldMCRvList or the
        // cast throws.
        mFieldMCRvList = (FieldMCRvList) field;
        if(field != null) {
            if (field.getBlock().isEditable()) {
                setClickListener();
            }
        }
    }

    @Override
    public void unlinkField() {
        // This clears the stored field. Listeners attached earlier stay in place.
        setField(null);
    }
    @Override
    public void setBlocklyContoller(BlocklyController blocklyController) {
        this.mBlocklyContoller = blocklyController;
    }

}
