/*
 * Shows the text a speak field will say. setField casts the field, detaches mFieldObserver from
 * the old field, attaches it to the new one and draws once, so every later value change redraws
 * through the observer. Passing null detaches and leaves the text as it was. updateView reads the
 * bound field without a null check and must only run while one is bound.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCSpeakView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCSpeak;

/**
 * View showing the spoken text of a {@link FieldMCSpeak}.
 */
public class FieldMCSpeakView extends BasicFieldMCSpeakView {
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

    public FieldMCSpeakView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCSpeak newField = (FieldMCSpeak) field;
        // No work when the field is unchanged, so the observer is never added twice.
        if (mFieldMCSpeak != newField) {
            if (mFieldMCSpeak != null) {
                mFieldMCSpeak.unregisterObserver(mFieldObserver);
            }
            mFieldMCSpeak = newField;
            if (mFieldMCSpeak != null) {
                mFieldMCSpeak.registerObserver(mFieldObserver);
                // Fills the text now; later updates arrive through the observer.
                updateView();
            }
            super.setField(field);
        }
    }

    public void updateView() {
        mText.setText(mFieldMCSpeak.getSpeakContent());
    }
}
