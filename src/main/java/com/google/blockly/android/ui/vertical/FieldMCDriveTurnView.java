/*
 * Shows a drive-turn field as one line of text: its direction glyph, a space, then its degree with
 * a degree sign. setField casts the given field, moves mFieldObserver from the old field to the
 * new one and draws at once. After that, every value change on the bound field reaches updateView
 * through the observer. updateView reads the bound field with no null check, so it must only run
 * while a field is bound.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCDriveTurnView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCDriveTurn;

/**
 * View showing the direction and degree of a {@link FieldMCDriveTurn}.
 */
public class FieldMCDriveTurnView extends BasicFieldMCDriveTurnView {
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

    public FieldMCDriveTurnView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCDriveTurn newField = (FieldMCDriveTurn) field;
        // Binding the same field again does nothing, so the observer is never registered twice and
        // super.setField is not repeated.
        if (mMCDriveTurnField != newField) {
            if (mMCDriveTurnField != null) {
                mMCDriveTurnField.unregisterObserver(mFieldObserver);
            }
            mMCDriveTurnField = newField;
            if (mMCDriveTurnField != null) {
                mMCDriveTurnField.registerObserver(mFieldObserver);
                updateView();
            }
            super.setField(field);
        }
    }

    public void updateView() {
        // Direction 1 and degree 90 give the glyph for nonzero directions, a space and "90°".
        mText.setText(mMCDriveTurnField.getDirectionPresent() + " " + mMCDriveTurnField.getDegreePresenterUnit());
    }
}
