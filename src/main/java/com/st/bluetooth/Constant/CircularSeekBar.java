/*
 * Custom View that draws a 0..100 progress ring and turns a touch into progress from its angle
 * around the view's centre. onTouchEvent feeds setProgressFromTouch. Both that path and
 * setProgress go through changeProgress, which clamps the value, redraws and notifies the single
 * listener with a flag that tells touches from code. All sizes scale with screen density, and
 * onDraw recomputes the geometry from the current view size on every pass.
 */
package com.st.bluetooth.Constant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round dial: progress 0..100 drawn as an arc clockwise from the top of a circle, with a pointer
 * and its halo at the arc's end. A touch sets the progress from its angle around the centre.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * progress always stays within 0..MAX, because every change passes the clamp in
     * changeProgress.
     */
    private static final int MAX = 100;
    private int progress = 0;
    private boolean isTouchEnabled = true;
    private OnCircularSeekBarChangeListener listener;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(8 * density);
        circlePaint.setColor(Color.rgb(230, 230, 230));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.DKGRAY);
        pointerPaint.setColor(Color.DKGRAY);
        pointerHaloPaint.setColor(Color.LTGRAY);
    }

    private float radius() {
        // The 16 dp margin is larger than the 14 dp pointer halo, so the pointer stays inside the
        // view; a 400 x 300 px view at density 2 gets a radius of 150 - 32 = 118 px.
        return Math.min(getWidth(), getHeight()) / 2f - 16 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = radius();
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float sweep = 360f * progress / MAX;
        // Android measures arc angles clockwise from three o'clock, so -90 starts the arc at the
        // top.
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        double angle = Math.toRadians(sweep);
        // sin and cos of the sweep place the pointer clockwise from the top: progress 25 gives a
        // 90 degree sweep, with sin 1 and cos 0, so the pointer sits at (cx + radius, cy), on the
        // right.
        float px = cx + radius * (float) Math.sin(angle), py = cy - radius * (float) Math.cos(angle);
        float density = getResources().getDisplayMetrics().density;
        canvas.drawCircle(px, py, 14 * density, pointerHaloPaint);
        canvas.drawCircle(px, py, 8 * density, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled) {
            // Returning false leaves the whole gesture to the parent, and no listener calls are
            // made.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgressFromTouch(event);
                // Consuming ACTION_DOWN is what lets the view receive the later MOVE and UP events
                // of the same gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Angle clockwise from the top of the circle, as a share of a full turn.
     */
    private void setProgressFromTouch(MotionEvent event) {
        // atan2 of the x offset and the upward y offset measures clockwise from the top: a touch
        // straight left of centre gives -90 degrees, which becomes 270 below, hence progress 75.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        if (angle < 0) {
            angle += 360;
        }
        // Rounding makes touches from 358.2 degrees on give 100, while a touch exactly at the top
        // gives 0.
        changeProgress((int) Math.round(angle * MAX / 360), true);
    }

    private void changeProgress(int newProgress, boolean fromUser) {
        // Out-of-range values, including those from setProgress, are clamped rather than rejected.
        progress = Math.max(0, Math.min(MAX, newProgress));
        invalidate();
        if (listener != null) {
            // The listener hears every call, even when the value did not change.
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    public void setProgress(int progress) {
        // fromUser is false here, so the listener can tell code-driven changes from touches.
        changeProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        pointerHaloPaint.setColor(color);
        invalidate();
    }

    public void setIsTouchEnabled(boolean isTouchEnabled) {
        // Checked on every touch event, so the change takes effect from the next event.
        this.isTouchEnabled = isTouchEnabled;
    }
}
