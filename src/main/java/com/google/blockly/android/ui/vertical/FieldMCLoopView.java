/*
 * Shows a loop field's repeat count as text. setField casts the field, detaches mFieldObserver
 * from the previously bound field, attaches it to the new one and draws once, so each later value
 * change redraws through the observer. Passing null only detaches. updateView reads the bound
 * field without a null check, so it must run only while a field is bound.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCLoopView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCLoop;

/**
 * View showing the repeat count of a {@link FieldMCLoop}.
 */
public class FieldMCLoopView extends BasicFieldMCLoopView {
    /**
     * Shows the value again whenever the bound field's value changes.
     */
    protected final Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            updateView();
        }
    };

    private final TextView mText;

    public FieldMCLoopView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCLoop newField = (FieldMCLoop) field;
        // An unchanged field skips the whole rebinding, including super.setField.
        if (mFieldMCLoop != newField) {
            if (mFieldMCLoop != null) {
                mFieldMCLoop.unregisterObserver(mFieldObserver);
            }
            mFieldMCLoop = newField;
            if (mFieldMCLoop != null) {
                mFieldMCLoop.registerObserver(mFieldObserver);
                // Draws right away because the observer only fires on later changes.
                updateView();
            }
            super.setField(field);
        }
    }

    public void updateView() {
        mText.setText(mFieldMCLoop.getLoopContent());
    }
}
