/*
 * Shows a dialog for editing a loop-count field when this view, or any label on the field's block,
 * is clicked. setField stores the field and, for an editable block, attaches one shared click
 * listener to this view and to every label on the block. That listener opens the LoopView dialog
 * and fills it with the block's color, the loop strings and the current count. The dialog's minus
 * and plus buttons read the number from the dialog's text box, clamp it, write it to the field and
 * refresh the dialog. setBlocklyContoller must be called before a button press, because a changed
 * count is reported through the controller's save callback.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.LoopView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCLoop;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCLoopView extends RelativeLayout implements FieldView {

    private static final String TAG = BasicFieldMCLoopView.class.getName();

    protected LoopView mLoopView;
    protected AppCompatActivity mActivity;
    protected FieldMCLoop mFieldMCLoop = null;
    private BlocklyController mBlocklyContoller;

    public BasicFieldMCLoopView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBlockView(context);
    }

    private void initBlockView(Context context) {
        // The context is cast to AppCompatActivity, so building this view from any other kind of
        // context throws ClassCastException. The activity supplies the fragment manager that shows
        // the dialog.
        mActivity = (AppCompatActivity) context;
        // A single LoopView is created per view and reused on every click.
        mLoopView = new LoopView();
    }

    private void setClickListener() {
        setOnClickListener(mClickListener);
        // Every entry from getFieldLabels is cast to FieldLabel, so clicking a label opens the
        // same dialog as clicking this view. getField() must be non-null here, which setField
        // ensures before calling this.
        for (Field field : getField().getBlock().getFieldLabels()) {
            ((FieldLabel)field).setOnClickListener(mClickListener);
        }
    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Editability is checked again at click time, because listeners attached earlier stay
            // attached.
            if(getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment start");
        // The dialog is shown first, and its colors, texts and button listeners are set on it
        // afterwards.
        mLoopView.show(mActivity.getSupportFragmentManager(), "mc_block_loop_view");
        mLoopView.setTopLayoutColor(mFieldMCLoop.getBlock().getColor());
        mLoopView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));

        // The loop count is kept between 1 and 10.
        OnClickListener lessListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is parsed from the dialog's edit text, not from the field, so the text
                // must hold an integer.
                int loopContent = Integer.valueOf(String.valueOf(mLoopView.getEtLoopContent().getText()));
                // The save callback fires only when the decrement does not reach zero. For
                // example, 3 becomes 2 and is reported, while 1 stays 1 and is not reported.
                if(loopContent - 1 != 0) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                loopContent = (loopContent - 1 != 0) ? loopContent - 1 : 1;
                mFieldMCLoop.setLoopContent(String.valueOf(loopContent));
                // The dialog is given the value read back from the field, so the dialog and the
                // field show the same text.
                mLoopView.setLoopContent(mFieldMCLoop.getLoopContent());
                mLoopView.updateTextView();

                Log.d(TAG, "onClick playBtnCountMinus");
                ButtonActionTracker.getInstance(getContext()).playBtnCountMinus();
            }
        };

        OnClickListener moreListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int loopContent = Integer.valueOf(String.valueOf(mLoopView.getEtLoopContent().getText()));
                // This mirrors the minus button at the top end: 9 becomes 10 and is reported,
                // while 10 stays 10 and is not reported.
                if(loopContent + 1 != 11) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                loopContent = (loopContent + 1 != 11) ? loopContent + 1 : 10;
                mFieldMCLoop.setLoopContent(String.valueOf(loopContent));
                mLoopView.setLoopContent(mFieldMCLoop.getLoopContent());
                mLoopView.updateTextView();
                Log.d(TAG, "onClick playBtnCountAdd");
                ButtonActionTracker.getInstance(getContext()).playBtnCountAdd();
            }
        };

        mLoopView.setLoopTitle(getResources().getString(R.string.block_dialog_loop_title));
        mLoopView.setLoopTimes(getResources().getString(R.string.block_dialog_loop_times));
        // The dialog starts from the field's stored count each time it opens.
        mLoopView.setLoopContent(mFieldMCLoop.getLoopContent());
        mLoopView.setIbLessListener(lessListener);
        mLoopView.setIbMoreListener(moreListener);

        Log.d(TAG, "showDialogFragment end");

    }

    @Override
    public Field getField() {
        return mFieldMCLoop;
    }

    @Override
    public void setField(Field field) {
        // The cast accepts null, and unlinkField depends on that. A non-null field must be a
        // FieldMCLoop or the cast throws.
        mFieldMCLoop = (FieldMCLoop) field;
        if(field != null) {
            if (field.getBlock().isEditable()) {
                setClickListener();
            }
        }
    }

    @Override
    public void unlinkField() {
        // This clears the stored field. Click listeners attached earlier are not removed here.
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController blocklyController) {
        this.mBlocklyContoller = blocklyController;
    }

}
