/*
 * Extends ProgressCircle, reading its centre, step angle, min progress and current progress. Touch
 * handling hands each computed step to its updateProgress, and the listener hears a change only
 * when that call returns true. The listener is also told when tracking starts and stops.
 */
package com.google.blockly.android.ui.popupwindow.drive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ProgressCircle the user turns by touch: the touched angle, clockwise from 12 o'clock, picks the
 * nearest step, clamped to the limit progress range.
 */
public class SeekCircle extends ProgressCircle {

  public interface OnSeekCircleChangeListener {

    void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser);

    void onStartTrackingTouch(SeekCircle seekCircle);

    void onStopTrackingTouch(SeekCircle seekCircle);
  }

  /**
   * Holds a single listener, which each call to the setter replaces.
   */
  private OnSeekCircleChangeListener mListener;

  public SeekCircle(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnSeekCircleChangeListener(OnSeekCircleChangeListener listener) {
    mListener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (mListener != null) {
          mListener.onStartTrackingTouch(this);
        }
        // fall through: the touched point already picks a step
      case MotionEvent.ACTION_MOVE:
        // Gives 0 degrees at 12 o'clock and 90 at 3 o'clock, since screen y grows downward.
        double angle = Math.toDegrees(Math.atan2(event.getX() - mCenterX, mCenterY - event.getY()));
        // The angle is never mirrored and is offset by mMinProgress. For example, with mRotation
        // 10 and mMinProgress 0, a touch at 3 o'clock gives step 9.
        int step = mMinProgress + Math.round((float) ((angle + 360) % 360) / mRotation);
        // Reports mProgress as it stands after updateProgress, not the raw step.
        if (updateProgress(step) && mListener != null) {
          mListener.onProgressChanged(this, mProgress, true);
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (mListener != null) {
          mListener.onStopTrackingTouch(this);
        }
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }
}
