/*
 * Shows the selected project name of a FieldMCDanceEditorProject in a single text view inflated
 * from a layout. setField moves the value observer from the old field to the new one and fills the
 * text; every value change of the field rereads the name through updateView.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCDanceEditorProjectView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCDanceEditorProject;

/**
 * View showing the selected project name of a {@link FieldMCDanceEditorProject}.
 */
public class FieldMCDanceEditorProjectView extends BasicFieldMCDanceEditorProjectView {

    private final static String TAG = FieldMCDanceEditorProjectView.class.getName();
    /**
     * Rereads the display name on any value change of the observed field.
     */
    protected final Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            Log.d(TAG,"onValueChanged");
            updateView();
        }
    };

    /**
     * Basic constructor for FieldMCDanceEditorProjectView.
     * @param context The context used to inflate the view.
     */
    public FieldMCDanceEditorProjectView(Context context) {
        super(context);
        initPostConstructor();
    }

    public FieldMCDanceEditorProjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPostConstructor();
    }

    public FieldMCDanceEditorProjectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPostConstructor();
    }

    @Override
    public void setField(Field field) {
        Log.d(TAG,"setField");
        FieldMCDanceEditorProject fieldMCDanceEditorProject = (FieldMCDanceEditorProject) field;

        // Re-setting the same field is a no-op, so the observer is not registered twice.
        if (mProjectField != fieldMCDanceEditorProject) {
            if (mProjectField != null) {
                mProjectField.unregisterObserver(mFieldObserver);
            }
            mProjectField = fieldMCDanceEditorProject;
            if (mProjectField != null) {
                mProjectField.registerObserver(mFieldObserver);
                updateView();
            }
            super.setField(field);
        }
    }

    private TextView mText;

    private void initPostConstructor() {
        Log.d(TAG,"initPostConstructor");
        // Passing this as the root attaches the layout to this view, so findViewById on this view
        // finds the text.
        inflate(getContext(), R.layout.custom_field_mc_dance_editor_project,this);
        mText = (TextView)findViewById(R.id.text);

    }

    public void updateView() {
        Log.d(TAG,"updateView");
        // mProjectField is non-null here: this runs only from setField after its null check or
        // from the observer, which is registered only on a non-null field.
        mText.setText(mProjectField.getSelectedDisplayName());
    }

}
