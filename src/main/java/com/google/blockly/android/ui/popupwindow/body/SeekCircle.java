/*
 * Draws two optional bitmaps with one shared Matrix. The body is scaled, offset, rotated by
 * progress steps and moved to the view centre. The background is scaled and centred, and the draw
 * order between the two is set by setIsDrawBackgroundFirst. Touch events turn the finger position
 * into a step and report start, change and stop to a single listener. Setters that change the
 * picture call invalidate; the offset and draw-order setters do not, so their effect appears on
 * the next redraw triggered by something else.
 */
package com.google.blockly.android.ui.popupwindow.body;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dial that turns a body part: the body bitmap rotates about the view centre by progress steps of
 * 360/max degrees, over a fixed background bitmap. A touch picks the step at the touched angle,
 * counted from 12 o'clock in the dial's direction and clamped to the limit progress range. The
 * offsets put the given edge of the body bitmap on the centre, so it turns about that edge.
 */
public class SeekCircle extends View {

    public interface OnSeekCircleChangeListener {

        void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekCircle seekCircle);

        void onStopTrackingTouch(SeekCircle seekCircle);
    }

    /**
     * The limit range applies only to touch, not to setProgress. Both limits start at 0, so until
     * the maximum limit is raised every touch clamps to step 0.
     */
    private int mLimitMinProgress;
    private int mLimitMaxProgress;
    private int mProgress;
    /**
     * Starts at 1 and setMax keeps it at 1 or more, so stepDegrees never divides by zero. With a
     * value of 1, one step is a full 360 degrees.
     */
    private int mMax = 1;
    private boolean mClockwise = true;
    private Bitmap mBackgroundBitmap;
    private Bitmap mBodyBitmap;
    /**
     * The left flag wins over right and top wins over bottom, because the offset expressions test
     * left and top first. With no flags set, the bitmap is centred.
     */
    private boolean mIsOffsetLeft;
    private boolean mIsOffsetRight;
    private boolean mIsOffsetTop;
    private boolean mIsOffsetBottom;
    private boolean mIsDrawBackgroundFirst;
    private OnSeekCircleChangeListener mListener;
    /**
     * Reused for both bitmaps on every draw. Each use begins with setScale, which replaces any
     * earlier content.
     */
    private final Matrix mMatrix = new Matrix();

    public SeekCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For example, a max of 36 gives 10 degrees per step.
     */
    private float stepDegrees() {
        return 360f / mMax;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing the background first puts it underneath the body.
        if (mIsDrawBackgroundFirst) {
            drawBackground(canvas);
        }
        if (mBodyBitmap != null) {
            float scale = getScale(mBodyBitmap);
            float w = mBodyBitmap.getWidth() * scale;
            float h = mBodyBitmap.getHeight() * scale;
            // With only the left flag set, dx is 0 and dy is -h/2, so the pivot is the midpoint of
            // the left edge.
            float dx = mIsOffsetLeft ? 0 : mIsOffsetRight ? -w : -w / 2;
            float dy = mIsOffsetTop ? 0 : mIsOffsetBottom ? -h : -h / 2;
            // Applied in order: scale, move the pivot edge to the origin, rotate about the origin,
            // then move the origin to the view centre.
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(dx, dy);
            // Positive angles turn clockwise on screen. For example, progress 3 with max 36,
            // counter-clockwise, gives -30 degrees.
            mMatrix.postRotate((mClockwise ? 1 : -1) * mProgress * stepDegrees());
            mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(mBodyBitmap, mMatrix, null);
        }
        if (!mIsDrawBackgroundFirst) {
            drawBackground(canvas);
        }
    }

    private void drawBackground(Canvas canvas) {
        if (mBackgroundBitmap != null) {
            float scale = getScale(mBackgroundBitmap);
            mMatrix.setScale(scale, scale);
            // Centres the scaled background in the view.
            mMatrix.postTranslate((getWidth() - mBackgroundBitmap.getWidth() * scale) / 2,
                    (getHeight() - mBackgroundBitmap.getHeight() * scale) / 2);
            canvas.drawBitmap(mBackgroundBitmap, mMatrix, null);
        }
    }

    /** Scales the background to fit the view; the body keeps the background's scale. */
    private float getScale(Bitmap bitmap) {
        // Uses the background's size whenever a background exists, so the body scales with it.
        // Without a background, each bitmap fits by its own size.
        Bitmap base = mBackgroundBitmap != null ? mBackgroundBitmap : bitmap;
        // The longer side of the base bitmap fits the shorter side of the view. For example, a
        // 300x400 view with a 600x200 bitmap gives 300/600 = 0.5.
        return Math.min(getWidth(), getHeight()) / (float) Math.max(base.getWidth(), base.getHeight());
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
                // Screen y grows downward, so centreY - y is the upward distance. This gives 0
                // degrees at 12 o'clock, 90 at 3 o'clock and -90 at 9 o'clock.
                double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f,
                        getHeight() / 2f - event.getY()));
                // Mirrors the angle for counter-clockwise and maps it into 0 to 360. For example,
                // 9 o'clock when clockwise turns -90 into 270.
                angle = ((mClockwise ? angle : -angle) + 360) % 360;
                // For example, with max 36 an angle of 274 gives 27.4, which rounds to 27 and is
                // then clamped to the limit range.
                int progress = Math.max(mLimitMinProgress,
                        Math.min(mLimitMaxProgress, Math.round((float) angle / stepDegrees())));
                // Moves that stay within the same step cause no redraw and no callback.
                if (progress != mProgress) {
                    mProgress = progress;
                    invalidate();
                    if (mListener != null) {
                        mListener.onProgressChanged(this, progress, true);
                    }
                }
                // Returning true for ACTION_DOWN keeps the move and up events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                // Any other action gets the default View handling.
                return super.onTouchEvent(event);
        }
    }

    public void setOnSeekCircleChangeListener(OnSeekCircleChangeListener listener) {
        mListener = listener;
    }

    public SeekCircle setLimitMinProgress(int limitMinProgress) {
        mLimitMinProgress = limitMinProgress;
        return this;
    }

    public SeekCircle setLimitMaxProgress(int limitMaxProgress) {
        mLimitMaxProgress = limitMaxProgress;
        return this;
    }

    /**
     * Applies no clamp and never calls the listener; a fromUser value of true comes only from
     * touch.
     */
    public SeekCircle setProgress(int progress) {
        mProgress = progress;
        invalidate();
        return this;
    }

    /** Number of steps in a full turn; values below 1 become 1. */
    public SeekCircle setMax(int max) {
        mMax = Math.max(max, 1);
        invalidate();
        return this;
    }

    public SeekCircle setClockwise(boolean clockwise) {
        mClockwise = clockwise;
        invalidate();
        return this;
    }

    public SeekCircle setBackgroundBitmap(Bitmap backgroundBitmap) {
        mBackgroundBitmap = backgroundBitmap;
        invalidate();
        return this;
    }

    public SeekCircle setBodyBitmap(Bitmap bodyBitmap) {
        mBodyBitmap = bodyBitmap;
        invalidate();
        return this;
    }

    /**
     * Takes effect only on the next draw, since this does not call invalidate.
     */
    public SeekCircle setIsOffsetLeft(boolean isOffsetLeft) {
        mIsOffsetLeft = isOffsetLeft;
        return this;
    }

    public SeekCircle setIsOffsetRight(boolean isOffsetRight) {
        mIsOffsetRight = isOffsetRight;
        return this;
    }

    public SeekCircle setIsOffsetTop(boolean isOffsetTop) {
        mIsOffsetTop = isOffsetTop;
        return this;
    }

    public SeekCircle setIsOffsetBottom(boolean isOffsetBottom) {
        mIsOffsetBottom = isOffsetBottom;
        return this;
    }

    /**
     * When true the background goes under the body; when false it goes over the body. This does
     * not call invalidate.
     */
    public SeekCircle setIsDrawBackgroundFirst(boolean isDrawBackgroundFirst) {
        mIsDrawBackgroundFirst = isDrawBackgroundFirst;
        return this;
    }
}
