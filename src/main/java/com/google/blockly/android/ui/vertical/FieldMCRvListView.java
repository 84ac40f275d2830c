/*
 * Shows the display name of the item selected in a list field. setField casts the field, moves
 * mFieldObserver from the old field to the new one and draws at once. From then on, value changes
 * on the bound field redraw through the observer. A null field only detaches the observer and
 * leaves the text unchanged. updateView must only run while a field is bound.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCRvListView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCRvList;

/**
 * View showing the selected item of a {@link FieldMCRvList}.
 */
public class FieldMCRvListView extends BasicFieldMCRvListView {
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

    public FieldMCRvListView(Context context) {
        super(context);
        inflate(context, R.layout.custom_field_mc_value, this);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setField(Field field) {
        // Throws ClassCastException for other Field types. null passes the cast and unbinds.
        FieldMCRvList newField = (FieldMCRvList) field;
        // The same field twice in a row is ignored, so the observer is registered once.
        if (mFieldMCRvList != newField) {
            if (mFieldMCRvList != null) {
                mFieldMCRvList.unregisterObserver(mFieldObserver);
            }
            mFieldMCRvList = newField;
            if (mFieldMCRvList != null) {
                mFieldMCRvList.registerObserver(mFieldObserver);
                // Initial draw; the observer reports only changes made after this point.
                updateView();
            }
            super.setField(field);
        }
    }

    public void updateView() {
        mText.setText(mFieldMCRvList.getSelectedDisplayName());
    }
}
