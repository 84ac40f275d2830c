/*
 * Shows a wait field's wait time as text. setField casts the field, moves mFieldObserver from the
 * old field to the new one and draws at once, so each later value change redraws through the
 * observer. A null field only detaches the observer. updateView reads the bound field without a
 * null check, so it must run only while a field is bound.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCWaitView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCWait;

/**
 * View showing the wait time of a {@link FieldMCWait}.
 */
public class FieldMCWaitView extends BasicFieldMCWaitView {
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

    public FieldMCWaitView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCWait newField = (FieldMCWait) field;
        // Rebinding the same field is skipped, so the observer is registered only once.
        if (mFieldMCWait != newField) {
            if (mFieldMCWait != null) {
                mFieldMCWait.unregisterObserver(mFieldObserver);
            }
            mFieldMCWait = newField;
            if (mFieldMCWait != null) {
                mFieldMCWait.registerObserver(mFieldObserver);
                // First draw; the observer handles every later change.
                updateView();
            }
            super.setField(field);
        }
    }

    public void updateView() {
        mText.setText(mFieldMCWait.getWaitContent());
    }
}
