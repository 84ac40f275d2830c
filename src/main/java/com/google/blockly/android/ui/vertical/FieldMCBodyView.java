/*
 * Shows a FieldMCBody as three text views for direction, degree and speed, inflated from a layout
 * into this view. setField moves the value observer from the old field to the new one, hands the
 * field the view's resources and fills the texts; every later value change refreshes them through
 * setText. Before reading the direction and speed texts, both methods first ask the field to
 * compute them with setDirectionResult and setSpeedResult.
 */
package com.google.blockly.android.ui.vertical;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.BasicFieldMCBodyView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCBody;

/**
 * {@link View} showing the direction, degree and speed of a {@link FieldMCBody}.
 */
public class FieldMCBodyView extends BasicFieldMCBodyView {
    private final static String TAG = FieldMCBodyView.class.getName();
    /**
     * Refreshes all three texts on any value change of the observed field.
     */
    protected final Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            setText();
        }
    };


    /**
     * Basic constructor for FieldMCBodyView.
     * @param context The context used to inflate the view.
     */
    public FieldMCBodyView(Context context) {
        super(context);
        initPostConstructor();
    }

    public FieldMCBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPostConstructor();
    }

    public FieldMCBodyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPostConstructor();
    }

    @Override
    public void setField(Field field) {
        FieldMCBody fieldMCBody = (FieldMCBody) field;

        // Setting the same field again does nothing, so the observer is never registered twice.
        if (mMCBodyField != fieldMCBody) {
            if (mMCBodyField != null) {
                mMCBodyField.unregisterObserver(mFieldObserver);
            }
            mMCBodyField = fieldMCBody;
            if (mMCBodyField != null) {
                mMCBodyField.registerObserver(mFieldObserver);
                // The part, direction and speed texts are read from the resources.
                mMCBodyField.setResources(getResources());
                updateView();
            }
            // Reached only when the field actually changed.
            super.setField(field);
        }
    }

    private RelativeLayout mFieldMCBodyView;
    private TextView mBodyDirection;
    private TextView mBodyDegree;
    private TextView mBodySpeed;

    private void initPostConstructor() {
        Log.d(TAG,"initPostConstructor");
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout becomes children of this view and the call returns
        // this view, so the lookups below search inside it.
        mFieldMCBodyView = (RelativeLayout) inflater.inflate(R.layout.custom_field_mc_body, this, true);
        mBodyDirection = (TextView)mFieldMCBodyView.findViewById(R.id.mc_body_direction);
        mBodyDegree = (TextView)mFieldMCBodyView.findViewById(R.id.mc_body_degree);
        mBodySpeed = (TextView)mFieldMCBodyView.findViewById(R.id.mc_body_speed);

    }

    public void updateView() {
        Log.d(TAG,"updateView");

        FieldMCBody fieldMCBody = (FieldMCBody) getField();
        // A side other than -1 hides the direction text; nothing in this view makes it visible
        // again afterwards.
        if( fieldMCBody.getSide() != -1 ) {
            mBodyDirection.setVisibility(View.GONE);
        }

        mMCBodyField.setDirectionResult();
        mMCBodyField.setSpeedResult();
        mBodyDirection.setText(mMCBodyField.getDirectionResult());
        // String.valueOf turns whatever the degree getter returns into displayable text.
        mBodyDegree.setText(String.valueOf(mMCBodyField.getDegreeResultUnit()));
        mBodySpeed.setText(mMCBodyField.getPresentSpeed());
    }


    /**
     * Called from the observer; repeats the text updates of updateView without touching
     * visibility.
     */
    private void setText(){
        mMCBodyField.setDirectionResult();
        mBodyDirection.setText(mMCBodyField.getDirectionResult());
        mBodyDegree.setText(String.valueOf(mMCBodyField.getDegreeResultUnit()));

        mMCBodyField.setSpeedResult();
        mBodySpeed.setText(mMCBodyField.getPresentSpeed());

    }

}
