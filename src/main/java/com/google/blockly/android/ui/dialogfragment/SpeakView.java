/*
 * Presents a title-less dialog that shows a speak text and an editor preloaded with the same text.
 * Changes in the editor go to a caller-supplied TextWatcher. setTextWatcher and setSpeakContent
 * must be called before the view is created, since onCreateView runs init at once. init calls
 * isEmpty on the content, so the content must not be null.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;

public class SpeakView extends MCLayoutView {

    private static final String TAG = SpeakView.class.getName();

    protected View mSpeakView;

    private TextWatcher mTextWatcher;

    protected TextView mTvSpeakContent;

    protected EditText mEtSpeakContent;

    private String mSpeakContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mSpeakView = inflater.inflate(R.layout.dialog_fragment_speak, null);
        mTopLayout = (RelativeLayout) mSpeakView.findViewById(R.id.layout_top);
        mBottomLayout = (RelativeLayout) mSpeakView.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) mSpeakView.findViewById(R.id.button);
        mTvSpeakContent = (TextView) mSpeakView.findViewById(R.id.tv_speak_content);
        mEtSpeakContent = (EditText) mSpeakView.findViewById(R.id.et_speak_content);

        init();
        return mSpeakView;
    }

    /**
     * The watcher is added before the text is preloaded, so non-empty content reaches the caller's
     * watcher through setText. Empty content leaves the editor as the layout defines it.
     */
    private void init() {
        Log.d(TAG, "SpeakView init");
        initLayoutView(this);
        updateTextView();
        mEtSpeakContent.addTextChangedListener(mTextWatcher);
        if(!mSpeakContent.isEmpty()){
            mEtSpeakContent.setText(mSpeakContent);
        }
    }

    public void updateTextView() {
        mTvSpeakContent.setText(mSpeakContent);
    }

    /**
     * Lets callers read or change the editor directly, for example to collect the final text.
     */
    public EditText getEtSpeakContent(){
        return mEtSpeakContent;
    }

    public TextView getTvSpeakContent(){
        return mTvSpeakContent;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        mTextWatcher = textWatcher;
    }

    /**
     * Must be set, and not null, before the view is created.
     */
    public void setSpeakContent(String speakContent) {
        mSpeakContent = speakContent;
    }
}
