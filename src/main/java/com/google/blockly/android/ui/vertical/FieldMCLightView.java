/*
 * Shows a light field as a coloured swatch: the text view's background takes the field's colour,
 * and its text is left untouched. setField casts the field, moves mFieldObserver from the old
 * field to the new one and paints at once, so later value changes repaint through the observer.
 * updateView reads the bound field without a null check and must only run while one is bound.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCLightView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCLight;

/**
 * View showing the chosen colour of a {@link FieldMCLight} as a swatch.
 */
public class FieldMCLightView extends BasicFieldMCLightView {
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

    public FieldMCLightView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCLight newField = (FieldMCLight) field;
        // Skipped for the same field, which keeps the observer from being added twice.
        if (mFieldMCLight != newField) {
            if (mFieldMCLight != null) {
                mFieldMCLight.unregisterObserver(mFieldObserver);
            }
            mFieldMCLight = newField;
            if (mFieldMCLight != null) {
                mFieldMCLight.registerObserver(mFieldObserver);
                updateView();
            }
            super.setField(field);
        }
    }

    public void updateView() {
        mText.setBackgroundColor(mFieldMCLight.getColor());
    }
}
