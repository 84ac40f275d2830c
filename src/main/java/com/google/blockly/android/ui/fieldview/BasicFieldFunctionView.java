/*
 * Shows a block's function name and, when the block is editable, opens a reusable dialog for
 * renaming it on tap. setField attaches a single shared click listener to this view and to every
 * label on the block. A tap opens the dialog, filled with the block's color and current name. Each
 * keystroke stores the text as a pending name and reports a file change through the controller's
 * save callback. When the dialog is dismissed, the pending name, if any, is written to the field.
 * setBlocklyContoller must run before any text is edited, because the text watcher uses the
 * controller.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.FunctionNameView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldFunction;
import com.google.blockly.model.FieldLabel;

public class BasicFieldFunctionView extends RelativeLayout implements FieldView {

    private static final String TAG = BasicFieldFunctionView.class.getName();

    protected AppCompatActivity mActivity;
    protected FunctionNameView mFunctionNameView;

    protected FieldFunction mFieldFunction = null;

    private BlocklyController mBlocklyContoller;

    private String mFunctionNameTemp;

    public BasicFieldFunctionView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldFunctionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldFunctionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBlockView(context);
    }

    private void initBlockView(Context context) {
        // The context must be an AppCompatActivity, or this cast throws ClassCastException; the
        // activity supplies the support fragment manager used to show the dialog.
        this.mActivity = (AppCompatActivity) context;
        // One dialog instance per view, reused for every tap.
        mFunctionNameView = new FunctionNameView();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Editability is checked again at tap time because the listener stays attached after
            // setField, even if the block later becomes read-only.
            if(getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void setClickListener() {
        setOnClickListener(mClickListener);

        // Every item from getFieldLabels is cast to FieldLabel, so tapping the block's label text
        // opens the same dialog as tapping this view.
        for(Field field: getField().getBlock().getFieldLabels()){
            ((FieldLabel) field).setOnClickListener(mClickListener);
        }
    }

    private void showDialogFragment() {
        mFunctionNameView.setTopLayoutColor(mFieldFunction.getBlock().getColor());
        mFunctionNameView.setBottomLayoutColor(
                getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));
        mFunctionNameView.setFunctionName(mFieldFunction.getFunctionName());
        mFunctionNameView.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "beforeTextChanged:" + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged:" + s);
                // Runs on every keystroke, so a controller that was never set causes a
                // NullPointerException here.
                mBlocklyContoller.getSaveFileCallback().onFileDataChange();

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged:" + s);
                // The name is only held as pending here; the field itself changes on dismiss.
                mFunctionNameTemp = String.valueOf(s);
                mFunctionNameView.setFunctionName(mFunctionNameTemp);
                mFunctionNameView.updateTextView();
            }
        });

        mFunctionNameView.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onDismiss: mFunctionNameTemp:" + mFunctionNameTemp);
                // Null means nothing has been typed since this view was created, so the field
                // keeps its name.
                if (mFunctionNameTemp != null) {
                    mFieldFunction.setFunctionName(mFunctionNameTemp);
                }
                // Reloads the field's committed name so the dialog text matches the model.
                mFunctionNameView.setFunctionName(mFieldFunction.getFunctionName());
                mFunctionNameView.updateAllTextView();
            }
        });

        mFunctionNameView.show(mActivity.getSupportFragmentManager(),
                "mc_block_function_view");
    }

    @Override
    public Field getField() {
        return mFieldFunction;
    }

    @Override
    public void setField(Field field) {
        // Null is accepted; any other type that is not FieldFunction throws ClassCastException.
        mFieldFunction = (FieldFunction) field;
        if (field != null && field.getBlock().isEditable()) {
            setClickListener();
        }
    }

    @Override
    public void unlinkField() {
        // Needs a field to be set, since the field is dereferenced before it is cleared.
        mFieldFunction.deleteFunctionView();
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController blocklyController) {
        mBlocklyContoller = blocklyController;
    }
}
