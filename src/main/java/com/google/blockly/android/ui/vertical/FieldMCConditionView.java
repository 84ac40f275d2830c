/*
 * Shows a FieldMCCondition as two title texts with a symbol text between them, inflated from a
 * layout into this view. setField moves the value observer from the old field to the new one and
 * fills the texts; each later value change rereads both titles through updateView. In a Japanese
 * default locale, visibility of the first title and the symbol also follows the field's
 * first-layer key.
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
import com.google.blockly.android.ui.fieldview.BasicFieldMCConditionView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCCondition;

import java.util.Locale;

/**
 * {@link View} showing the selected titles of a {@link FieldMCCondition}.
 */
public class FieldMCConditionView extends BasicFieldMCConditionView {

    private final static String TAG = FieldMCConditionView.class.getName();
    /**
     * Rereads both titles on any value change of the observed field.
     */
    protected final Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            Log.d(TAG,"onValueChanged");
            updateView();
        }
    };

    /**
     * Basic constructor for FieldMCConditionView.
     * @param context The context used to inflate the view.
     */
    public FieldMCConditionView(Context context) {
        super(context);
        initPostConstructor();
    }

    public FieldMCConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPostConstructor();
    }

    public FieldMCConditionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPostConstructor();
    }

    @Override
    public void setField(Field field) {
        FieldMCCondition fieldMCCondition = (FieldMCCondition) field;

        // Re-setting the same field is a no-op, which avoids registering the observer twice.
        if (mMCConditionField != fieldMCCondition) {
            if (mMCConditionField != null) {
                mMCConditionField.unregisterObserver(mFieldObserver);
            }
            mMCConditionField = fieldMCCondition;
            if (mMCConditionField != null) {
                mMCConditionField.registerObserver(mFieldObserver);
                // updateView reads mMCConditionField, so it runs only once that field is known to
                // be non-null.
                updateView();
            }
            super.setField(field);
        }
    }

    private RelativeLayout mFieldMCConditionView;
    private TextView mBlock1;
    private TextView mBlock2;
    private TextView mJpSymbol;

    private void initPostConstructor() {
        Log.d(TAG,"initPostConstructor");
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        Log.d(TAG,"initPostConstructor1");
        // With attachToRoot true the layout is added to this view and this view is returned, so
        // the lookups below search its children.
        mFieldMCConditionView = (RelativeLayout) inflater.inflate(R.layout
                .custom_field_mc_condition, this, true);
        Log.d(TAG,"initPostConstructor2");
        mBlock1 = (TextView)mFieldMCConditionView.findViewById(R.id
                .mc_condition_text1);
        mBlock2 = (TextView)mFieldMCConditionView.findViewById(R.id
                .mc_condition_text2);
        mJpSymbol = (TextView)mFieldMCConditionView.findViewById(R.id.mc_condition_symbol);

    }

    public void updateView() {
        Log.d(TAG,"updateView"
                +" mMCConditionField.getLayer1DisplayTitle():"+mMCConditionField.getLayer1DisplayTitle()
                +" mMCConditionField.getLayer2DisplayTitle():"+mMCConditionField.getLayer2DisplayTitle()

        );

        mBlock1.setText(mMCConditionField.getLayer1DisplayTitle());
        mBlock2.setText(mMCConditionField.getLayer2DisplayTitle());

        // getLanguage gives the lower-case language code of the default locale, such as "ja".
        String locale = Locale.getDefault().getLanguage();
        if( locale != null && locale.trim().equals("ja") ) {
            // Key 3 hides the first title and the symbol; any other key shows them again. Outside
            // Japanese, visibility is left as the layout sets it.
            boolean isFirstHide = (mMCConditionField.getSelectedLayer1KeyToInt()==3);
            mBlock1.setVisibility(isFirstHide?View.GONE:View.VISIBLE);
            mJpSymbol.setVisibility(isFirstHide?View.GONE:View.VISIBLE);
        }
    }

}
