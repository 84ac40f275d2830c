/*
 * Builds the drive-move dialog's views in onCreateView and copies the stored state into them
 * through the three update methods. A caller sets the values and listeners first, then shows the
 * dialog; later it changes values through the setters and calls the matching update method to
 * redraw. The update methods use the views, so they only work after onCreateView has run.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.blockly.android.R;

/**
 * Dialog for a drive move block: forward or backward, a distance seek bar and three speeds. The
 * setters only store values; they reach the views in onCreateView or through the update methods.
 * The seek bar layout is mirrored (scaleX -1) for backward.
 */
public class DriveMoveView extends MCLayoutView {

    /**
     * Full class name as the log tag.
     */
    private static final String TAG = DriveMoveView.class.getName();

    /**
     * Texts shown for the current direction, distance and speed.
     */
    private String mDirectionPresent;
    private String mDistancePresent;
    private String mSpeedPresent;
    /**
     * Selection flags pushed onto the buttons; nothing here keeps them exclusive, so the caller
     * sets each one.
     */
    private boolean mIsBtnBackwardSelected;
    private boolean mIsBtnForwardSelected;
    private boolean mIsBtnSlowSelected;
    private boolean mIsBtnMediumSelected;
    private boolean mIsBtnFastSelected;
    /**
     * 1 shows the seek bar layout as laid out and -1 mirrors it; it starts unmirrored.
     */
    private int mScaleX = 1;
    /**
     * Applied by both updateDirectionInfoView and updateDistanceInfoView.
     */
    private int mSeekBarProgress;
    /**
     * Robot image for the current direction; null clears the image.
     */
    private Drawable mResource;

    /**
     * Stored until onCreateView attaches them; a listener set after the view exists is not
     * attached.
     */
    private View.OnClickListener mBtnBackwardClickListener;
    private View.OnClickListener mBtnForwardClickListener;
    private View.OnClickListener mBtnSlowClickListener;
    private View.OnClickListener mBtnMediumClickListener;
    private View.OnClickListener mBtnFastClickListener;
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;

    /**
     * View references, null until onCreateView, and set again each time the view is created.
     */
    protected TextView mTvDirection;
    protected TextView mTvDistance;
    protected TextView mTvSpeed;
    protected View mSeekBarLayout;
    protected ImageView mIvRobot;
    protected SeekBar mSeekBar;
    protected Button mBtnBackward;
    protected Button mBtnForward;
    protected Button mBtnSlow;
    protected Button mBtnMedium;
    protected Button mBtnFast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // A window feature can only be requested before the dialog gets its content, which
        // DialogFragment sets after onCreateView returns, so this call must stay here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the layout's own drawing shows, with no dialog
        // frame behind it.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Inflated with no parent, so the root element's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.dialog_fragment_move, null);
        // These three fields come from MCLayoutView and are set before initLayoutView is called.
        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) view.findViewById(R.id.button);
        mTvDirection = (TextView) view.findViewById(R.id.move_direction);
        mTvDistance = (TextView) view.findViewById(R.id.move_distance);
        mTvSpeed = (TextView) view.findViewById(R.id.move_speed);
        mSeekBarLayout = view.findViewById(R.id.seek_bar_layout);
        mIvRobot = (ImageView) view.findViewById(R.id.iv_move_robot);
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        mBtnBackward = (Button) view.findViewById(R.id.btn_backward);
        mBtnForward = (Button) view.findViewById(R.id.btn_forward);
        mBtnSlow = (Button) view.findViewById(R.id.btn_slow);
        mBtnMedium = (Button) view.findViewById(R.id.btn_medium);
        mBtnFast = (Button) view.findViewById(R.id.btn_fast);

        // Receives this fragment after all views are found.
        initLayoutView(this);
        // Copies the stored state into the fresh views; each update reads only fields set earlier
        // through the setters.
        updateDirectionInfoView();
        updateDistanceInfoView();
        updateSpeedInfoView();
        // Attached after the stored progress is shown, so opening the dialog is no edit.
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mBtnBackward.setOnClickListener(mBtnBackwardClickListener);
        mBtnForward.setOnClickListener(mBtnForwardClickListener);
        mBtnSlow.setOnClickListener(mBtnSlowClickListener);
        mBtnMedium.setOnClickListener(mBtnMediumClickListener);
        mBtnFast.setOnClickListener(mBtnFastClickListener);
        return view;
    }

    /**
     * Null before onCreateView.
     */
    public View getSeekBarLayout() {
        return mSeekBarLayout;
    }

    /**
     * Also redraws the mirroring, robot image and progress, since the seek bar layout flips with
     * the direction.
     */
    public void updateDirectionInfoView() {
        mTvDirection.setText(mDirectionPresent);
        mBtnBackward.setSelected(mIsBtnBackwardSelected);
        mBtnForward.setSelected(mIsBtnForwardSelected);
        mSeekBarLayout.setScaleX(mScaleX);
        mIvRobot.setImageDrawable(mResource);
        // Once the listener is attached, setProgress with a changed value calls onProgressChanged
        // with fromUser false, so the listener can tell such calls from a drag.
        mSeekBar.setProgress(mSeekBarProgress);
    }

    /**
     * Sets the same progress as the direction update, for when only the distance has changed.
     */
    public void updateDistanceInfoView() {
        mTvDistance.setText(mDistancePresent);
        mSeekBar.setProgress(mSeekBarProgress);
    }

    public void updateSpeedInfoView() {
        mTvSpeed.setText(mSpeedPresent);
        mBtnSlow.setSelected(mIsBtnSlowSelected);
        mBtnMedium.setSelected(mIsBtnMediumSelected);
        mBtnFast.setSelected(mIsBtnFastSelected);
    }

    /**
     * The value setters only store and return this for chaining; nothing is redrawn until an
     * update method or onCreateView runs.
     */
    public DriveMoveView setDirectionPresent(String directionPresent) {
        mDirectionPresent = directionPresent;
        return this;
    }

    public DriveMoveView setDistancePresent(String distancePresent) {
        mDistancePresent = distancePresent;
        return this;
    }

    public DriveMoveView setSpeedPresent(String speedPresent) {
        mSpeedPresent = speedPresent;
        return this;
    }

    public DriveMoveView setIsBtnBackwardSelected(boolean selected) {
        mIsBtnBackwardSelected = selected;
        return this;
    }

    public DriveMoveView setIsBtnForwardSelected(boolean selected) {
        mIsBtnForwardSelected = selected;
        return this;
    }

    public DriveMoveView setIsBtnSlowSelected(boolean selected) {
        mIsBtnSlowSelected = selected;
        return this;
    }

    public DriveMoveView setIsBtnMediumSelected(boolean selected) {
        mIsBtnMediumSelected = selected;
        return this;
    }

    public DriveMoveView setIsBtnFastSelected(boolean selected) {
        mIsBtnFastSelected = selected;
        return this;
    }

    /**
     * Applied as the seek bar layout's scale factor in updateDirectionInfoView.
     */
    public DriveMoveView setScaleX(int scaleX) {
        mScaleX = scaleX;
        return this;
    }

    /**
     * Not checked against the seek bar's range; SeekBar clamps it to its own bounds when it is
     * applied.
     */
    public DriveMoveView setSeekBarProgress(int progress) {
        mSeekBarProgress = progress;
        return this;
    }

    public DriveMoveView setResource(Drawable resource) {
        mResource = resource;
        return this;
    }

    /**
     * The listener setters return void and take effect only at the next onCreateView.
     */
    public void setBtnBackwardClickListener(View.OnClickListener listener) {
        mBtnBackwardClickListener = listener;
    }

    public void setBtnForwardClickListener(View.OnClickListener listener) {
        mBtnForwardClickListener = listener;
    }

    public void setBtnSlowClickListener(View.OnClickListener listener) {
        mBtnSlowClickListener = listener;
    }

    public void setBtnMediumClickListener(View.OnClickListener listener) {
        mBtnMediumClickListener = listener;
    }

    public void setBtnFastClickListener(View.OnClickListener listener) {
        mBtnFastClickListener = listener;
    }

    /**
     * A null listener leaves the seek bar without one.
     */
    public void setSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBarChangeListener = listener;
    }
}
