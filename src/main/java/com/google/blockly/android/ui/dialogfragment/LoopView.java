/*
 * Inflates the loop layout with a title, a times label, an edit box and minus and plus buttons,
 * and attaches the caller's click listeners to the buttons. The title and times text are written
 * once in onCreateView. The edit box can be rewritten later through setLoopContent followed by
 * updateTextView. The class keeps no copy of what the user types, so callers read it back through
 * getEtLoopContent.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.os.Bundle;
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
 * Dialog stepping a count with a minus and a plus button; used for loop times and wait seconds.
 * The setters only store values, which reach the views in onCreateView, so set them before the
 * dialog is shown or call updateTextView afterwards.
 */
public class LoopView extends MCLayoutView {

    private static final String TAG = LoopView.class.getName();

    /**
     * The title and times text are written only at creation, so setting them later does not reach
     * the views.
     */
    private String mLoopTitle;
    private String mLoopTimes;
    /**
     * Holds the last value the caller set. Typing does not update it, so it can differ from the
     * edit box.
     */
    private String mLoopContent;
    /**
     * The button listeners are attached during inflation; a listener set after onCreateView is
     * never attached.
     */
    private View.OnClickListener mIbLessListener;
    private View.OnClickListener mIbMoreListener;

    protected TextView mTvLoopTitle;
    protected TextView mTvLoopTimes;
    protected EditText mEtLoopContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View view = inflater.inflate(R.layout.dialog_fragment_loop, null);
        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) view.findViewById(R.id.button);
        mTvLoopTitle = (TextView) view.findViewById(R.id.tv_loop_title);
        mTvLoopTimes = (TextView) view.findViewById(R.id.tv_loop_times);
        mEtLoopContent = (EditText) view.findViewById(R.id.et_loop_content);
        // The buttons are not kept as fields, so these listeners cannot be changed once the view
        // exists.
        view.findViewById(R.id.ib_less).setOnClickListener(mIbLessListener);
        view.findViewById(R.id.ib_more).setOnClickListener(mIbMoreListener);

        initLayoutView(this);
        mTvLoopTitle.setText(mLoopTitle);
        mTvLoopTimes.setText(mLoopTimes);
        updateTextView();
        return view;
    }

    /**
     * Overwrites whatever the user typed, and needs onCreateView to have run first.
     */
    public void updateTextView() {
        mEtLoopContent.setText(mLoopContent);
    }

    /**
     * Returns null until onCreateView has run.
     */
    public EditText getEtLoopContent() {
        return mEtLoopContent;
    }

    public void setLoopContent(String loopContent) {
        mLoopContent = loopContent;
    }

    public void setLoopTitle(String loopTitle) {
        mLoopTitle = loopTitle;
    }

    public void setLoopTimes(String loopTimes) {
        mLoopTimes = loopTimes;
    }

    public void setIbLessListener(View.OnClickListener listener) {
        mIbLessListener = listener;
    }

    public void setIbMoreListener(View.OnClickListener listener) {
        mIbMoreListener = listener;
    }
}
