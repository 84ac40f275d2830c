/*
 * A custom View that draws a circular progress indicator: a filled disc and, on top of it, a
 * round-capped arc whose length follows progress and whose colour comes from a sweep gradient.
 * initPaints reads styled attributes and builds the three paints. onSizeChanged then derives the
 * center, the radius, square arc bounds and a rotated gradient from the view size and padding.
 * onDraw uses those values, so it depends on onSizeChanged having set center first. setProgress
 * checks the value and requests a redraw.
 */
package com.braririo.android.microcoding_air.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.braririo.android.microcoding_air.R;

public class CircleProgressBar extends View {

    private int backgroundColor;
    private int fillColor;
    /**
     * Canvas angles run clockwise from 3 o'clock, so the default of 270 starts the arc at the top.
     */
    private int startAngle;
    private int strokeWidth;
    /**
     * A percentage from 0 to 100, enforced by setProgress.
     */
    private float progress;
    private float maxProgress;
    /**
     * These defaults apply only to views created without attributes. With attributes, missing
     * colours fall back to white instead.
     */
    private int progressStartColor = Color.rgb(49, 165, 255);
    private int progressEndColor = Color.rgb(255, 0, 228);

    private Paint fillPaint;
    private Paint backgroundPaint;
    private Paint progressPaint;

    private RectF arcBounds;
    private PointF center;
    private float radius;

    Matrix rotationMatrix;
    Shader shader;


    /**
     * Without attributes the int fields stay 0, giving transparent fill and arc colours, a zero
     * stroke width and a start angle of 0.
     */
    public CircleProgressBar(Context context) {
        super(context);
        initPaints(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.CircleProgressBar,
                    0, 0);

            try {
                // The numeric indices are positions in R.styleable.CircleProgressBar and must
                // follow that array's order.
                fillColor = a.getColor(4,
                        ContextCompat.getColor(context, android.R.color.transparent));
                backgroundColor = a.getColor(1,
                        ContextCompat.getColor(context, android.R.color.darker_gray));
                startAngle = a.getInt(5,
                        270); //up
                strokeWidth = a.getDimensionPixelSize(0,
                        20); //20px

                maxProgress = a.getFloat(7,
                        100);

                progressStartColor = a.getColor(2,
                        Color.WHITE);
                progressEndColor = a.getColor(3,
                        Color.WHITE);
            } finally {
                // Recycling in finally returns the TypedArray even if a read throws.
                a.recycle();
            }
        }

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(fillColor);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

        // This paint keeps a solid start colour and is used only for the small cap drawn at the
        // start of the arc.
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressStartColor);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        arcBounds = new RectF();

        // A placeholder centred on the origin, replaced in onSizeChanged once the real center is
        // known.
        shader = new SweepGradient(0f, 0f, new int[]{progressStartColor, progressEndColor}, null);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        // These bounds first mark the padded content area, which is used only to find the center.
        arcBounds.set(getPaddingLeft(),
                getPaddingTop(),
                width - getPaddingRight(),
                height - getPaddingBottom());

        // For example, a width of 200 with padding 10 gives a content area from 10 to 190, so
        // center.x = 10 + 90 = 100.
        center = new PointF(getPaddingLeft() + (arcBounds.right - arcBounds.left)/2f,
                getPaddingTop() + (arcBounds.bottom - arcBounds.top)/2f);

        // The smaller half-dimension is used, so the circle fits a non-square view: a 200x100 view
        // without padding gets a radius of 50.
        radius = Math.min(center.x - getPaddingLeft(),
                center.y - getPaddingTop());

        // The arc follows a square centered on the circle, inset by half the stroke so the
        // stroke stays inside the content area.
        float arcRadius = radius - strokeWidth / 2f;
        // With radius 90 and stroke 20 the arc radius is 80, so the bounds run from center - 80 to
        // center + 80.
        arcBounds.set(center.x - arcRadius, center.y - arcRadius,
                center.x + arcRadius, center.y + arcRadius);

        shader = new SweepGradient(center.x, center.y, new int[]{progressStartColor, progressEndColor}, null);
        rotationMatrix = new Matrix();
        // SweepGradient starts at 3 o'clock, so rotating by -90 degrees starts the colour sweep at
        // the top and runs from start to end colour clockwise.
        rotationMatrix.setRotate(-90, center.x, center.y);
        shader.setLocalMatrix(rotationMatrix);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The disc uses the full radius and so also lies under the stroke. The sweep turns the
        // percentage into degrees, so a progress of 25 gives 90.
        super.onDraw(canvas);
        //draw inner circle
        canvas.drawCircle(center.x, center.y, radius, fillPaint);
        //draw progress
        float sweepAngle = (progress * 360) / (100);
        // -1 equals Color.WHITE, the attribute fallback, so when either colour is white the
        // gradient is not applied and the arc keeps backgroundColor.
        if (progressStartColor != -1 && progressEndColor != -1 && shader != null) {
            backgroundPaint.setShader(shader);
        }
        // The progress arc itself is drawn with backgroundPaint, and no full-circle track is drawn
        // behind it.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, backgroundPaint);
        // A one-degree arc in progressPaint over the start covers the start cap in the solid start
        // colour, and only when some progress is shown.
        if (progressStartColor != -1 && progressEndColor != -1 && sweepAngle > 0) {
            canvas.drawArc(arcBounds, startAngle, 1, false, progressPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Set progress of the circle.
     */
    public void setProgress(float progress) {
        // The range is 0 to 100 inclusive. Values outside it throw rather than being clamped, and
        // maxProgress is not consulted.
        if (progress < 0 || progress > 100){
            throw new IllegalArgumentException("Progress should be positive and less than 100");
        }
        this.progress = progress;
        invalidate();
    }

}
