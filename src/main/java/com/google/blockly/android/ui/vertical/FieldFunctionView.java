/*
 * Shows a FieldFunction's function name in an inflated text view and keeps it current. setField
 * moves an observer from the old field to the new one and refreshes the text. After that, every
 * value change of the bound field refreshes it again. The bound field is held in the base class's
 * mFieldFunction, which is set here before super.setField receives the same field.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldFunctionView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldFunction;

/**
 * View showing the name of a {@link FieldFunction}.
 */
public class FieldFunctionView extends BasicFieldFunctionView {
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

    public FieldFunctionView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldFunction newField = (FieldFunction) field;
        // Passing the field that is already bound does nothing, so the observer is never
        // registered twice.
        if (mFieldFunction != newField) {
            // Unregistering first stops the old field from refreshing this view.
            if (mFieldFunction != null) {
                mFieldFunction.unregisterObserver(mFieldObserver);
            }
            mFieldFunction = newField;
            if (mFieldFunction != null) {
                mFieldFunction.registerObserver(mFieldObserver);
                updateView();
            }
            // Reached only when the field actually changed.
            super.setField(field);
        }
    }

    /**
     * mFieldFunction must be non-null; calling this after setField(null) throws.
     */
    public void updateView() {
        mText.setText(mFieldFunction.getFunctionName());
    }
}
