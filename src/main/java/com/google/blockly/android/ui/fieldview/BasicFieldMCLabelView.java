/*
 * Shows a label field and, for editable blocks, sends taps to the label's own click listener.
 * setField moves the value observer from the old label to the new one, so the view only listens to
 * the label it is linked to. The observer applies the label's listener again whenever the label's
 * value changes.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;

public class BasicFieldMCLabelView extends RelativeLayout implements FieldView {
    public static final String TAG = BasicFieldMCLabelView.class.getSimpleName();
    private BlocklyController mBlocklyContoller;
    protected FieldLabel mLabelField;


    public BasicFieldMCLabelView(Context context) {
        super(context);
    }

    public BasicFieldMCLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasicFieldMCLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private void setClickListener(OnClickListener clickListener) {
        setOnClickListener(clickListener);
    }

    @Override
    public void setField(Field field) {
        FieldLabel label = (FieldLabel) field;
        // Linking the same label again does nothing, so the observer is never registered twice on
        // it.
        if (mLabelField != label) {
            if (mLabelField != null) {
                mLabelField.unregisterObserver(mFieldObserver);
            }
            mLabelField = label;
            if (mLabelField != null) {
                mLabelField.registerObserver(mFieldObserver);
            }

            // Null is accepted here, as unlinkField passes it. It unregisters the observer but
            // leaves any earlier click listener on this view.
            if (mLabelField != null) {
                Log.d(TAG, "setField: mLabelField.getBlock().isEditable():" + mLabelField.getBlock().isEditable());
                if (mLabelField.getBlock().isEditable()) {
                    setClickListener(mLabelField.getClickListener());
                }
            }
        }
    }

    protected final Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            Log.d(TAG, "onValueChanged: field:" + field + " oldValue:" + oldValue + " newValue:" + newValue);
            // Reads the label's click listener again on each value change, without the editability
            // check that setField applies.
            setClickListener(mLabelField.getClickListener());
        }
    };

    @Override
    public Field getField() {
        return mLabelField;
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController controller) {
        mBlocklyContoller = controller;
    }
}
