/*
 * Inflates the function-name layout, shows the stored name in both a label and the edit box, then
 * attaches the caller's TextWatcher to the edit box. The watcher is the only way edits get back to
 * the caller. setFunctionName only stores the name, and after creation updateTextView or
 * updateAllTextView push it into the views.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.blockly.android.R;

/**
 * Dialog for editing a function name. The caller supplies the watcher; the name is shown in a text
 * view above the edit box.
 */
public class FunctionNameView extends MCLayoutView {

    private static final String TAG = FunctionNameView.class.getName();

    /**
     * May be null. It is attached once in onCreateView and never attached again later.
     */
    private TextWatcher mTextWatcher;
    private String mFunctionName;

    protected TextView mTvFunctionName;
    protected EditText mEtFunctionName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View view = inflater.inflate(R.layout.dialog_fragment_function_name, null);
        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) view.findViewById(R.id.button);
        mTvFunctionName = (TextView) view.findViewById(R.id.tv_function_name);
        mEtFunctionName = (EditText) view.findViewById(R.id.et_function_name);

        initLayoutView(this);
        // The preset name is written before the watcher is attached, so opening is no edit.
        updateAllTextView();
        mEtFunctionName.addTextChangedListener(mTextWatcher);
        return view;
    }

    /**
     * Touches only the label, so it can run while the user types without rewriting the edit box.
     * It needs onCreateView to have run.
     */
    public void updateTextView() {
        mTvFunctionName.setText(mFunctionName);
    }

    public void updateAllTextView() {
        updateTextView();
        // Skipping an equal value leaves the cursor where it is and avoids firing the watcher for
        // a non-change. For example, if the box already reads "foo" and the name is "foo", nothing
        // happens.
        if (!TextUtils.equals(mEtFunctionName.getText(), mFunctionName)) {
            mEtFunctionName.setText(mFunctionName);
        }
    }

    /**
     * Only stores the name; an update method must follow for it to reach the views.
     */
    public void setFunctionName(String functionName) {
        mFunctionName = functionName;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        mTextWatcher = textWatcher;
    }
}
