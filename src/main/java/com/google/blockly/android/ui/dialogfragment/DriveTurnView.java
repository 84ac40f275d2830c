/*
 * Inflates the turn layout, finds the direction text, degree text, dial and left and right
 * buttons, then writes the stored values and listeners into them. Callers set everything through
 * the chaining setters before the dialog is shown. Once the views exist, a change takes two steps:
 * call a setter, then call updateDirectionInfoView or updateDegreeInfoView.
 * updateDirectionInfoView rewrites the whole direction state and ends with the degree text, while
 * updateDegreeInfoView rewrites only the degree text.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.popupwindow.drive.SeekCircle;

/**
 * Dialog for a drive turn block: left or right and a degree dial in steps of 10 degrees. The
 * setters only store values; they reach the views in onCreateView or through the update methods.
 */
public class DriveTurnView extends MCLayoutView {

    private static final String TAG = DriveTurnView.class.getName();

    /**
     * Step range passed to the dial as both its limits and its min and max. It is read only in
     * onCreateView, so changing it afterwards never reaches the dial.
     */
    private int mMinProgress;
    private int mMaxProgress;
    /**
     * Dial position in steps of 10 degrees, not degrees, as stored by setDegree.
     */
    private int mProgress;
    /**
     * Starts as clockwise, so the dial turns clockwise unless setIsClockwise(false) is called.
     */
    private boolean mIsClockwise = true;
    private String mDegreePresent;
    private String mDirectionPresent;
    private boolean mIsBtnLeftSelected;
    private boolean mIsBtnRightSelected;

    /**
     * Stored until onCreateView attaches them to the views. Setting a listener after the view is
     * created leaves the existing views unchanged.
     */
    private View.OnClickListener mBtnLeftClickListener;
    private View.OnClickListener mBtnRightClickListener;
    private SeekCircle.OnSeekCircleChangeListener mSeekCircleChangeListener;

    protected TextView mTvDirection;
    protected TextView mTvDegree;
    protected SeekCircle mSeekCircle;
    protected Button mBtnLeft;
    protected Button mBtnRight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Window features must be requested before the dialog receives its content, so the title
        // bar is removed here, before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the inflated layout's own drawing shows.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // With a null parent, the layout_* attributes of the root are not resolved against any
        // container.
        View view = inflater.inflate(R.layout.dialog_fragment_turn, null);
        // The inherited views are assigned before initLayoutView, which receives this fragment
        // once they are set.
        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) view.findViewById(R.id.button);
        mTvDirection = (TextView) view.findViewById(R.id.turn_direction);
        mTvDegree = (TextView) view.findViewById(R.id.turn_degree);
        mSeekCircle = (SeekCircle) view.findViewById(R.id.seekCircle);
        mBtnLeft = (Button) view.findViewById(R.id.btn_left);
        mBtnRight = (Button) view.findViewById(R.id.btn_right);

        initLayoutView(this);
        // The limits bound every progress the circle takes, so they are set before the range.
        mSeekCircle.setLimitMinProgress(mMinProgress).setLimitMaxProgress(mMaxProgress);
        mSeekCircle.setMin(mMinProgress);
        mSeekCircle.setMax(mMaxProgress);
        // Writes the stored direction, selection, clockwise flag and progress only after the
        // dial's range is in place, then writes the degree text.
        updateDirectionInfoView();
        // Listeners are attached last, after the stored state has been written into the views.
        mSeekCircle.setOnSeekCircleChangeListener(mSeekCircleChangeListener);
        mBtnLeft.setOnClickListener(mBtnLeftClickListener);
        mBtnRight.setOnClickListener(mBtnRightClickListener);
        return view;
    }

    /**
     * Call this only after onCreateView; before that the view fields are null and this throws.
     */
    public void updateDirectionInfoView() {
        mTvDirection.setText(mDirectionPresent);
        mBtnLeft.setSelected(mIsBtnLeftSelected);
        mBtnRight.setSelected(mIsBtnRightSelected);
        mSeekCircle.setClockwise(mIsClockwise);
        mSeekCircle.setProgress(mProgress);
        updateDegreeInfoView();
    }

    /**
     * Has the same precondition as updateDirectionInfoView. It rewrites only the degree label.
     */
    public void updateDegreeInfoView() {
        mTvDegree.setText(mDegreePresent);
    }

    public DriveTurnView setMinProgress(int minProgress) {
        mMinProgress = minProgress;
        return this;
    }

    public DriveTurnView setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        return this;
    }

    /** One step of the dial is 10 degrees. */
    public DriveTurnView setDegree(int degree) {
        // Integer division truncates toward zero: 95 stores 9 and -15 stores -1.
        mProgress = degree / 10;
        return this;
    }

    public DriveTurnView setIsClockwise(boolean isClockwise) {
        mIsClockwise = isClockwise;
        return this;
    }

    public DriveTurnView setDegreePresent(String degreePresent) {
        mDegreePresent = degreePresent;
        return this;
    }

    public DriveTurnView setDirectionPresent(String directionPresent) {
        mDirectionPresent = directionPresent;
        return this;
    }

    public DriveTurnView setIsBtnLeftSelected(boolean selected) {
        mIsBtnLeftSelected = selected;
        return this;
    }

    public DriveTurnView setIsBtnRightSelected(boolean selected) {
        mIsBtnRightSelected = selected;
        return this;
    }

    public void setBtnLeftClickListener(View.OnClickListener listener) {
        mBtnLeftClickListener = listener;
    }

    public void setBtnRightClickListener(View.OnClickListener listener) {
        mBtnRightClickListener = listener;
    }

    public void setSeekCircleChangeListener(SeekCircle.OnSeekCircleChangeListener listener) {
        mSeekCircleChangeListener = listener;
    }
}
