/*
 * Shows a FieldMCDriveMove's direction, distance and speed as one line of text in an inflated text
 * view. setField moves an observer from the old field to the new one and refreshes the text at
 * once. Every later value change of the bound field refreshes it again. The base class's
 * mMCDriveMoveField is set here before super.setField gets the same field.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCDriveMoveView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCDriveMove;

/**
 * View showing the direction, distance and speed of a {@link FieldMCDriveMove}.
 */
public class FieldMCDriveMoveView extends BasicFieldMCDriveMoveView {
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

    public FieldMCDriveMoveView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCDriveMove newField = (FieldMCDriveMove) field;
        // The same field bound twice does nothing, so there is never a second observer.
        if (mMCDriveMoveField != newField) {
            // Unregistering first detaches the old field from this view.
            if (mMCDriveMoveField != null) {
                mMCDriveMoveField.unregisterObserver(mFieldObserver);
            }
            mMCDriveMoveField = newField;
            if (mMCDriveMoveField != null) {
                mMCDriveMoveField.registerObserver(mFieldObserver);
                updateView();
            }
            // Reached only on a real change of field.
            super.setField(field);
        }
    }

    /**
     * Needs a bound field; after setField(null) this throws.
     */
    public void updateView() {
        // The three strings are joined by single spaces: "A", "B" and "C" give "A B C". A null
        // part shows as "null", because of string concatenation.
        mText.setText(mMCDriveMoveField.getDirectionPresent() + " " + mMCDriveMoveField.getDistancePresent()
                + " " + mMCDriveMoveField.getSpeedPresent());
    }
}
