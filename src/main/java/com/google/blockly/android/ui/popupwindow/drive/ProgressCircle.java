/*
 * A custom View that draws a round dial: a white disc, a coloured arc whose length grows with the
 * progress value, inner and outer ring outlines, evenly spaced tick marks, a filled centre dot and
 * a needle pointing at the current progress angle. Sizes and paints are rebuilt from dimension
 * resources each time the view is measured or resized, and onDraw moves the canvas origin to the
 * dial centre so every draw helper works around (0,0). Each progress step covers mRotation
 * degrees, which the attribute constructors set once from the range. Progress is clamped to a
 * separate limit range, not to min/max.
 */
package com.google.blockly.android.ui.popupwindow.drive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.google.blockly.android.R;

public class ProgressCircle extends View {
  private final static String TAG = ProgressCircle.class.getName();

  /**
   * Progress range; drawScale draws one tick per step, so the tick count is mMaxProgress -
   * mMinProgress.
   */
  protected int mMinProgress;
  protected int mMaxProgress;
  protected int mProgress;
  /**
   * Chooses which side of the arc is filled: from 12 o'clock up to the needle, or from the needle
   * on round to 12 o'clock.
   */
  protected boolean mClockwise = true;

  private RectF mScaleRect;
  private Paint mScalePaint;

  private Paint mBackgroundPaint;

  private Paint mOuterCirclePaint;
  protected float mOuterCircleStrokeWidth;
  protected float mOuterCircleRadius;

  private Paint mInnerCirclePaint;
  protected float mInnerCircleStrokeWidth;
  protected float mInnerCircleRadius;

  // property for indicator arc
  private Paint mArchPaint;
  /**
   * Midway between the inner and outer ring radii, so a stroke as wide as the band and centred
   * here fills the band exactly.
   */
  protected float mArchRadius;
  private RectF mArchRect;

  protected float mNeedleHeight;
  private Paint mNeedlePaint;
  protected float mNeedleWidth;

  private Paint mCenterPaint;
  protected float mCenterCircleRadius;

  protected float mCenterX;
  protected float mCenterY;

  /**
   * Degrees per progress step; with the range 0..36 this is 10.
   */
  protected float mRotation;
  protected float mScaleCircleRadius;
  private float mScaleStrokeRadius;

  /**
   * Bounds used by updateProgress; both start at 0, so until setLimitMaxProgress is called every
   * progress value is clamped to 0.
   */
  protected int mLimitMinProgress;
  protected int mLimitMaxProgress;

  public ProgressCircle(Context context) {
    super(context);
  }

  public ProgressCircle(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs);
  }

  public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs);
  }

  private void initAttributes(Context context, AttributeSet attrs) {
    mMaxProgress = 36;

    // With min 0 and max 36 this gives 360 / 36 = 10 degrees per step.
    mRotation = 360f / (mMaxProgress - mMinProgress);
  }

  private void updateDimensions(final int width, final int height) {
    // Half the smaller side; onMeasure keeps the view square, so both coordinates mark its middle.
    mCenterX = Math.min(width, height) / 2;
    mCenterY = Math.min(width, height) / 2;

    mOuterCircleStrokeWidth = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_circle_outer_width);
    mInnerCircleStrokeWidth = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_circle_inner_width);;
    // The resource holds a diameter, so it is halved, then half the stroke is taken off so the
    // stroke's outer edge stays inside that diameter; for 200px with a 10px stroke the radius is
    // 95 and the stroke spans 90 to 100.
    mOuterCircleRadius = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_circle_outer) / 2 -
        (mOuterCircleStrokeWidth / 2);
    mInnerCircleRadius = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_circle_inner) / 2 -  (mInnerCircleStrokeWidth / 2);

    // arch area
    mArchRadius = mInnerCircleRadius + (mOuterCircleRadius - mInnerCircleRadius) / 2;

    // scale circle area
    mScaleCircleRadius = mInnerCircleRadius + ((mOuterCircleRadius - (mOuterCircleStrokeWidth / 2)
        - mInnerCircleRadius) / 2);

    // center
    mCenterCircleRadius = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_circle_center) / 2;

    // background area
    mBackgroundPaint = new Paint();
    mBackgroundPaint.setAntiAlias(true);
    mBackgroundPaint.setStyle(Paint.Style.FILL);
    mBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));

    // arch
    mArchPaint = new Paint();
    mArchPaint.setAntiAlias(true);
    mArchPaint.setColor(ContextCompat.getColor(getContext(), R.color.blockly_turn_arch));
    mArchPaint.setStyle(Paint.Style.STROKE);
    // The stroke is as wide as the gap between the two radii, so drawn at mArchRadius it reaches
    // from the inner ring to the outer ring.
    mArchPaint.setStrokeWidth(mOuterCircleRadius - mInnerCircleRadius);
    // The rect starts at the origin; drawArc shifts the canvas by -mArchRadius so that this rect
    // ends up centred on the dial.
    mArchRect = new RectF(0, 0, mArchRadius * 2, mArchRadius * 2);

    // inner circle
    mInnerCirclePaint = new Paint();
    mInnerCirclePaint.setAntiAlias(true);
    mInnerCirclePaint.setStyle(Paint.Style.STROKE);
    mInnerCirclePaint.setStrokeWidth(mInnerCircleStrokeWidth);
    mInnerCirclePaint.setColor(ContextCompat.getColor(getContext(),
        R.color.blockly_turn_inner_circle));

    // outer circle
    mOuterCirclePaint = new Paint();
    mOuterCirclePaint.setAntiAlias(true);
    mOuterCirclePaint.setStyle(Paint.Style.STROKE);
    mOuterCirclePaint.setStrokeWidth(mOuterCircleStrokeWidth);
    mOuterCirclePaint.setColor(ContextCompat.getColor(getContext(),
        R.color.blockly_turn_outer_circle));

    // scale
    mScalePaint = new Paint();
    mScalePaint.setStrokeCap(Paint.Cap.ROUND);
    mScalePaint.setColor(ContextCompat.getColor(getContext(), R.color.blockly_turn_scale));
    mScalePaint.setAntiAlias(true);
    mScalePaint.setStyle(Paint.Style.FILL);
    mScalePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_scale_width));

    // Each tick is half as tall as the band between the rings.
    float scaleHeight = (mOuterCircleRadius - mInnerCircleRadius) / 2;
    float scaleWidth = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_scale_width);
    mScaleRect = new RectF();
    // Centred on the origin so that, once drawScale moves the canvas out to mScaleCircleRadius,
    // each tick sits centred on that circle.
    mScaleRect.set((-scaleWidth / 2), (-scaleHeight / 2), (scaleWidth / 2), (scaleHeight / 2));
    mScaleStrokeRadius = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_scale_width);

    // center
    mCenterPaint = new Paint();
    mCenterPaint.setAntiAlias(true);
    mCenterPaint.setStyle(Paint.Style.FILL);
    mCenterPaint.setColor(ContextCompat.getColor(getContext(), R.color.blockly_turn_center));

    // headHand
    mNeedlePaint = new Paint();
    mNeedlePaint.setAntiAlias(true);
    mNeedlePaint.setStrokeWidth(mNeedleWidth);
    mNeedlePaint.setColor(ContextCompat.getColor(getContext(), R.color.blockly_turn_needle));
    mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);

    // The needle stops at the inner end of the ticks: the tick circle radius minus half a tick's
    // height.
    mNeedleHeight = mScaleCircleRadius - scaleHeight / 2;

    mNeedleWidth = getResources().getDimensionPixelSize(R.dimen.fragment_layout_turn_needle_width);
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Passes the smaller spec for both sides so the view is square; a 400x300 space becomes
    // 300x300.
    if(android.view.View.MeasureSpec.getSize(widthMeasureSpec)>android.view.View
        .MeasureSpec.getSize(heightMeasureSpec)){
      super.onMeasure(heightMeasureSpec,heightMeasureSpec);
    }else{
      super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }

    // getWidth/getHeight hold the last laid-out size and are 0 before the first layout;
    // onSizeChanged recomputes once the real size is known.
    updateDimensions(getWidth(), getHeight());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateDimensions(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Every helper below draws around (0,0); later helpers paint over earlier ones, so ticks,
    // centre and needle sit on top of the arc and rings.
    canvas.translate(mCenterX, mCenterY);

    drawBackground(canvas);

    // indicator Arch
    drawArc(canvas);

    // inner circle
    drawInnerCircle(canvas);

    // outer circle
    drawOuterCircle(canvas);

    // scales
    drawScale(canvas);

    // center
    drawCenterCircle(canvas);

    // headHand
    drawNeedle(canvas);

    super.onDraw(canvas);

  }

  private void drawBackground(Canvas canvas) {
    canvas.drawCircle(0, 0, mOuterCircleRadius, mBackgroundPaint);
  }

  private void drawArc(Canvas canvas) {
    // indicator arched
    canvas.save();
    canvas.translate(-mArchRadius, -mArchRadius);
    if (isClockwise()) {
      // Starts at 12 o'clock (-90 in Canvas angles) and sweeps clockwise; progress 9 at 10 degrees
      // per step sweeps 90 degrees to 3 o'clock.
      canvas.drawArc(mArchRect, -90, mRotation * mProgress, false, mArchPaint);
    } else {
      // Draws the rest of the circle instead: for progress 9 it starts at 0 (3 o'clock) and sweeps
      // 270 degrees back round to 12 o'clock.
      canvas.drawArc(mArchRect, -90 + (mRotation * mProgress), 360f - (mRotation * mProgress), false, mArchPaint);
    }
    canvas.restore();
  }

  private void drawInnerCircle(Canvas canvas) {
    canvas.drawCircle(0, 0, mInnerCircleRadius, mInnerCirclePaint);
  }

  private void drawOuterCircle(Canvas canvas) {
    canvas.drawCircle(0, 0, mOuterCircleRadius, mOuterCirclePaint);
  }

  private void drawScale(Canvas canvas) {
    // With the range 0..36 and 10 degrees per step this gives 36 ticks spaced evenly round the
    // full circle.
    int count = mMaxProgress - mMinProgress;
    // draw scales, rotating the canvas for each one
    for (int i = 0; i < count; i++) {
      canvas.save();
      canvas.rotate(i * mRotation);
      // Moves straight up to the tick circle; the rotation applied first turns that spot to the
      // tick's angle, and restore undoes both for the next tick.
      canvas.translate(0, -mScaleCircleRadius);
      canvas.drawRoundRect(mScaleRect, mScaleStrokeRadius, mScaleStrokeRadius, mScalePaint);
      canvas.restore();
    }
  }

  private void drawCenterCircle(Canvas canvas) {
    //draw center
    canvas.drawCircle(0, 0, mCenterCircleRadius,
        mCenterPaint);
  }

  private void drawNeedle(Canvas canvas) {
    // Angle 0 points straight up and canvas y grows downward, so x uses +sin and y uses -cos;
    // progress 9 (90 degrees) gives a horizontal line to the right from the edge of the centre dot
    // out to mNeedleHeight.
    canvas.drawLine(
        (float) (0 + mCenterCircleRadius * Math.sin(mProgress * mRotation * Math.PI / 180)),
        (float) (0 - mCenterCircleRadius * Math.cos(mProgress * mRotation * Math.PI / 180)),
        (float) (0 + mNeedleHeight * Math.sin(mProgress * mRotation * Math.PI / 180)),
        (float) (0 - mNeedleHeight * Math.cos(mProgress * mRotation * Math.PI / 180)),
        mNeedlePaint);

  }

  public float getMin() {
    return mMinProgress;
  }

  public ProgressCircle setMin(int min) {
    // Negative values become 0; the current progress is then re-checked against the limits, not
    // against min.
    int minPosition = Math.max(0, min);

    if (minPosition != mMinProgress) {
      mMinProgress = minPosition;
    }

    updateProgress(mProgress);
    invalidate();
    return this;
  }

  public float getMax() {
    return mMaxProgress;
  }

  public ProgressCircle setMax(int max) {
    // Values below 1 become 1; the new max changes the tick count in drawScale.
    int maxPosition = Math.max(max, 1);

    if (maxPosition != mMaxProgress) {
      mMaxProgress = maxPosition;
    }

    updateProgress(mProgress);
    invalidate();
    return this;
  }

  public int getProgress() {
    return mProgress;
  }

  public ProgressCircle setProgress(int progress) {
    updateProgress(progress);
    return this;
  }

  /**
   * Cast before dividing, so min 0, max 36 and progress 9 give 0.25; equal min and max divide by
   * zero and yield a non-finite float.
   */
  public float getRatio() {
    int minMaxDiff = mMaxProgress - mMinProgress;
    return (float) (mProgress - mMinProgress) / minMaxDiff;
  }

  protected boolean updateProgress(int newposition) {
    // Clamps into the limit range; with limits 0..18 an input of 25 becomes 18. Only a changed
    // value redraws and returns true.
    newposition = Math.max(mLimitMinProgress, Math.min(mLimitMaxProgress, newposition));

    if (newposition != mProgress) {
      mProgress = newposition;
      invalidate();
      return true;
    }
    return false;
  }

  public boolean isClockwise() {
    return mClockwise;
  }

  public ProgressCircle setClockwise(boolean clockwise) {
    this.mClockwise = clockwise;
    invalidate();
    return this;
  }

  /**
   * Stores the bound only; the current progress and the drawing stay as they are until the next
   * updateProgress.
   */
  public ProgressCircle setLimitMinProgress(final int min){
    mLimitMinProgress = min;
    return this;
  }

  public ProgressCircle setLimitMaxProgress(final int max){
    mLimitMaxProgress = max;
    return this;
  }

}
