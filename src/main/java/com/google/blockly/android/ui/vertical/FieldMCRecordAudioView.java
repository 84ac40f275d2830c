/*
 * Shows the display name of the recording selected in a record-audio field. setField casts the
 * field, moves mFieldObserver from the old field to the new one and draws at once, so each later
 * value change on the bound field redraws through the observer. Passing null only detaches the
 * observer and leaves the text as it was. updateView must run only while a field is bound.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCRecordAudioView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCRecordAudio;

/**
 * View showing the selected recording of a {@link FieldMCRecordAudio}.
 */
public class FieldMCRecordAudioView extends BasicFieldMCRecordAudioView {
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

    public FieldMCRecordAudioView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCRecordAudio newField = (FieldMCRecordAudio) field;
        // Rebinding the same field is skipped, so the observer is not added twice.
        if (mFieldMCRecordAudio != newField) {
            if (mFieldMCRecordAudio != null) {
                mFieldMCRecordAudio.unregisterObserver(mFieldObserver);
            }
            mFieldMCRecordAudio = newField;
            if (mFieldMCRecordAudio != null) {
                mFieldMCRecordAudio.registerObserver(mFieldObserver);
                updateView();
            }
            // Runs only after the local binding is done, and only when the field changed.
            super.setField(field);
        }
    }

    public void updateView() {
        mText.setText(mFieldMCRecordAudio.getSelectedDisplayName());
    }
}
