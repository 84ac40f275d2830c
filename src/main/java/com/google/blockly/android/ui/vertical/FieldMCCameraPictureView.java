/*
 * Shows the selected display name of a FieldMCCameraPicture in an inflated text view. setField
 * moves an observer from the previously bound field to the new one and refreshes the text at once.
 * Every later value change of the bound field refreshes it again. The bound field lives in the
 * base class's mFieldMCCameraPicture, which is assigned before super.setField gets the same field.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCCameraPictureView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCCameraPicture;

/**
 * View showing the selected picture of a {@link FieldMCCameraPicture}.
 */
public class FieldMCCameraPictureView extends BasicFieldMCCameraPictureView {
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

    public FieldMCCameraPictureView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCCameraPicture newField = (FieldMCCameraPicture) field;
        // Binding the same field again skips all work, which avoids a duplicate observer.
        if (mFieldMCCameraPicture != newField) {
            // The old field loses the observer, so it no longer drives this view.
            if (mFieldMCCameraPicture != null) {
                mFieldMCCameraPicture.unregisterObserver(mFieldObserver);
            }
            mFieldMCCameraPicture = newField;
            if (mFieldMCCameraPicture != null) {
                mFieldMCCameraPicture.registerObserver(mFieldObserver);
                updateView();
            }
            // Runs only when the bound field changed.
            super.setField(field);
        }
    }

    /**
     * Needs a bound field; after setField(null) this throws.
     */
    public void updateView() {
        mText.setText(mFieldMCCameraPicture.getSelectedDisplayName());
    }
}
