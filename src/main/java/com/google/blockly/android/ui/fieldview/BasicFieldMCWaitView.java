/*
 * Edits a wait block's count through a dialog with minus and plus buttons. Once a controller and
 * an editable field are set, a click on this view or on any label of the block opens a LoopView
 * dialog tinted with the block colour and titled with the wait strings. Each button reads the
 * number in the dialog's edit text, steps it, writes it into the FieldMCWait, refreshes the dialog
 * and records the press. A minus press at 1 or a plus press at 10 leaves the value unchanged and
 * skips the save callback.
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
import com.google.blockly.model.FieldMCWait;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCWaitView extends RelativeLayout implements FieldView {

    private static final String TAG = BasicFieldMCWaitView.class.getName();
    protected FieldMCWait mFieldMCWait = null;

    private BlocklyController mBlocklyContoller;

    /**
     * Created once per view and reused every time the dialog opens.
     */
    protected LoopView mWaitView;
    protected AppCompatActivity mActivity;

    public BasicFieldMCWaitView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCWaitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBlockView(context);
    }

    private void initBlockView(Context context){
        // The context must be an AppCompatActivity because its support fragment manager hosts the
        // dialog; any other context makes this cast throw ClassCastException.
        mActivity = (AppCompatActivity) context;
        mWaitView = new LoopView();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Editability is checked again at click time, so a block that stopped being editable
            // after the listener was attached does not open the dialog.
            if (getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void setClickListener() {
        // Have clicks on the whole block open the dialog.
        this.setOnClickListener(mClickListener);
        // Each label of the same block gets this listener too, so tapping its text also opens the
        // dialog; every entry must be a FieldLabel for the cast to succeed.
        for (Field f : getField().getBlock().getFieldLabels()) {
            ((FieldLabel)f).setOnClickListener(mClickListener);
        }
    }

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment start");
        // The dialog is shown first and then given its colours, strings, content and button
        // handlers.
        mWaitView.show(mActivity.getSupportFragmentManager(), "mc_block_wait_view");
        mWaitView.setTopLayoutColor(mFieldMCWait.getBlock().getColor());
        mWaitView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));
        View.OnClickListener minusListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current value comes from the dialog's edit text, not the field;
                // Integer.valueOf throws NumberFormatException if that text is empty or not an
                // integer.
                int wait = Integer.valueOf(String.valueOf(mWaitView.getEtLoopContent().getText()));
                // Worked cases: 5 becomes 4 and notifies the save callback; 1 gives wait - 1 == 0,
                // so it stays 1 and no callback fires.
                if (wait - 1 != 0) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                if (wait - 1 == 0) {
                    wait = 1;
                } else {
                    wait--;
                }
                // Writes the field first, then reads the stored string back into the dialog so
                // both agree.
                mFieldMCWait.setWaitContent(String.valueOf(wait));
                mWaitView.setLoopContent(mFieldMCWait.getWaitContent());
                mWaitView.updateTextView();
                Log.d(TAG, "onClick playBtnCountMinus");
                // The press is recorded even when the value was held at its limit.
                ButtonActionTracker.getInstance(getContext()).playBtnCountMinus();
            }
        };

        View.OnClickListener addListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int wait = Integer.valueOf(String.valueOf(mWaitView.getEtLoopContent().getText()));
                // This mirrors the minus case with 10 as the ceiling: 3 becomes 4 and notifies,
                // while 10 gives 11 and so stays 10 with no callback.
                if (wait + 1 != 11) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                if (wait + 1 == 11) {
                    wait = 10;
                } else {
                    wait++;
                }
                mFieldMCWait.setWaitContent(String.valueOf(wait));
                mWaitView.setLoopContent(mFieldMCWait.getWaitContent());
                mWaitView.updateTextView();
                Log.d(TAG, "onClick playBtnCountAdd");
                ButtonActionTracker.getInstance(getContext()).playBtnCountAdd();
            }
        };
        // These are set again on every opening, so the handlers are rebuilt against the field
        // currently linked.
        mWaitView.setLoopTitle(getResources().getString(R.string.block_dialog_wait_title));
        mWaitView.setLoopTimes(getResources().getString(R.string.block_dialog_wait_times));
        mWaitView.setLoopContent(mFieldMCWait.getWaitContent());
        mWaitView.setIbLessListener(minusListener);
        mWaitView.setIbMoreListener(addListener);
        Log.d(TAG, "showDialogFragment end");
    }

    @Override
    public Field getField() {
        return mFieldMCWait;
    }

    @Override
    public void setField(Field field) {
        mFieldMCWait = (FieldMCWait) field;
        if (field != null && field.getBlock().isEditable()) {
            setClickListener();
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController mBlocklyContoller) {
        this.mBlocklyContoller = mBlocklyContoller;
    }
}
