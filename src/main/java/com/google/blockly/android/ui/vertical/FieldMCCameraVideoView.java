/*
 * Shows the selected display name of a FieldMCCameraVideo in an inflated text view. setField moves
 * the observer from the old field to the new one and refreshes the text immediately. Each later
 * value change of the bound field refreshes it again. The bound field is stored in the base
 * class's mFieldMCCameraVideo before super.setField receives the same field.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCCameraVideoView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCCameraVideo;

/**
 * View showing the selected video of a {@link FieldMCCameraVideo}.
 */
public class FieldMCCameraVideoView extends BasicFieldMCCameraVideoView {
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

    public FieldMCCameraVideoView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCCameraVideo newField = (FieldMCCameraVideo) field;
        // Re-binding the same field is a no-op, so the observer is never added twice.
        if (mFieldMCCameraVideo != newField) {
            // Removing the observer from the old field stops its changes from reaching this view.
            if (mFieldMCCameraVideo != null) {
                mFieldMCCameraVideo.unregisterObserver(mFieldObserver);
            }
            mFieldMCCameraVideo = newField;
            if (mFieldMCCameraVideo != null) {
                mFieldMCCameraVideo.registerObserver(mFieldObserver);
                updateView();
            }
            // Called only when the field changed.
            super.setField(field);
        }
    }

    /**
     * Requires a bound field; calling it after setField(null) throws.
     */
    public void updateView() {
        mText.setText(mFieldMCCameraVideo.getSelectedDisplayName());
    }
}
