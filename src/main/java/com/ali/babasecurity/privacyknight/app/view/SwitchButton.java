/*
 * Draws a toggle switch: a horizontal line across the view with a round knob at the left end when
 * off, hollowed by a white inner circle, or at the right end when on. dispatchTouchEvent handles
 * touches itself. DOWN records x, MOVE sets dragging and moves thumbX within a clamped range, UP
 * decides the new state from a drag or a tap, and CANCEL drops the drag. While dragging, onDraw
 * draws the knob at thumbX inside a larger circle. Paints and radii are set only in
 * onFinishInflate, so the view must be inflated from XML before it draws.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;

public class SwitchButton extends View {
    public boolean checked;
    private int viewWidth;
    private int viewHeight;
    /**
     * Radii come from dimension resources; transCircleRadius is the knob centre's resting distance
     * from either edge and the halo radius while dragging.
     */
    private int transCircleRadius;
    private int knobRadius;
    private int whiteRadius;
    private int lineInset;
    /**
     * Set by any MOVE and cleared on UP or CANCEL; onDraw reads thumbX only while this is true.
     */
    private boolean dragging;
    private float thumbX;
    /**
     * x of the last DOWN, which UP overwrites with the distance dragged.
     */
    private int downX;
    private Paint activePaint;
    private Paint trackPaint;
    private Paint innerPaint;
    private Paint thumbPaint;
    private Resources resources;
    private OnCheckedChangeListener checkedListener;
    /**
     * This class's own flag, read by dispatchTouchEvent and isEnabled; View.setEnabled does not
     * change it.
     */
    private boolean enabled = true;
    private int onColor;
    private Paint linePaint;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public SwitchButton(Context context) {
        super(context);
    }
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @TargetApi(21)
    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        resources = getResources();
        onColor = resources.getColor(R.color.go);
        activePaint = new Paint();
        activePaint.setAntiAlias(true);
        activePaint.setColor(onColor);
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(onColor);
        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(Color.WHITE);
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(resources.getColor(R.color.gp));
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(onColor);
        linePaint.setStrokeWidth(6.0f);

        knobRadius = (int) resources.getDimension(R.dimen.dd);
        transCircleRadius = (int) resources.getDimension(R.dimen.ja);
        whiteRadius = (int) resources.getDimension(R.dimen.jh);
        // Makes the line's ends meet the knob's outer edge at rest: with transCircleRadius 20 and
        // knobRadius 12, the line runs from x 8 to width minus 8.
        lineInset = transCircleRadius - knobRadius;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Drawn at mid-height minus one pixel with a 6 px stroke, underneath the knob.
        canvas.drawLine(lineInset, viewHeight / 2 - 1, viewWidth - lineInset, viewHeight / 2 - 1, linePaint);
        if (!dragging) {
            if (checked) {
                canvas.drawCircle(viewWidth - transCircleRadius, viewHeight / 2, knobRadius, thumbPaint);
            } else {
                canvas.drawCircle(transCircleRadius, viewHeight / 2, knobRadius, thumbPaint);
                canvas.drawCircle(transCircleRadius, viewHeight / 2, whiteRadius, innerPaint);
            }
        } else if (checked) {
            canvas.drawCircle(thumbX, viewHeight / 2, transCircleRadius, trackPaint);
            canvas.drawCircle(thumbX, viewHeight / 2, knobRadius, activePaint);
        } else {
            canvas.drawCircle(thumbX, viewHeight / 2, transCircleRadius, trackPaint);
            canvas.drawCircle(thumbX, viewHeight / 2, knobRadius, thumbPaint);
            canvas.drawCircle(thumbX, viewHeight / 2, whiteRadius, innerPaint);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Super is never called, so onTouchEvent and click listeners never get these events; when
        // disabled, every event returns false.
        if (enabled) {
            int getX = (int) event.getX();
            switch (event.getAction()) {
                case 0:
                    downX = getX;
                    return true;
                case 3:
                    dragging = false;
                    invalidate();
                    return true;
                case 1:
                    // Distance moved: a touch-down at 30 with the thumb ending at 80 gives 50.
                    // thumbX may hold a value from an earlier gesture, but dragging is then false.
                    downX = (int) (thumbX - downX);
                    // This counts as a drag when a MOVE arrived in this gesture and the thumb ended
                    // 5 px or more from the touch-down point, or sits exactly at a clamped end. The
                    // state then follows which half holds the thumb, and it changes only while a
                    // listener is attached.
                    if (dragging && (Math.abs(downX) >= 5 || (thumbX == transCircleRadius || thumbX == viewWidth - transCircleRadius))) {
                        // Example: with width 100, a thumb at 70 is past 50 and turns the switch
                        // on, while a thumb at exactly 50 counts as the left half.
                        if (thumbX > viewWidth / 2) {
                            if (checkedListener != null && !checked) {
                                checked = true;
                                checkedListener.onCheckedChanged(checked);
                            }
                        } else if (thumbX <= viewWidth / 2 && checkedListener != null && checked) {
                            checked = false;
                            checkedListener.onCheckedChanged(checked);
                        }
                    } else {
                        // A tap, or a drag under 5 px that stays off both ends, flips the state
                        // whether or not a listener is set.
                        checked = !checked;
                        if (checkedListener != null) {
                            checkedListener.onCheckedChanged(checked);
                        }
                    }
                    dragging = false;
                    invalidate();
                    return true;
                case 2:
                    dragging = true;
                    LogUtil.debug("SwitchButton", "getX = " + getX + "   transCircleRadius = " + transCircleRadius + "   width - transCircleRadius = " + (viewWidth - transCircleRadius));
                    // Clamps the knob centre to stay transCircleRadius from each edge: with width
                    // 100 and radius 20, x 10 becomes 20, x 95 becomes 80 and x 50 stays 50.
                    if (getX <= transCircleRadius || getX >= viewWidth - transCircleRadius) {
                        if (getX <= transCircleRadius) {
                            LogUtil.debug("SwitchButton", "edge left");
                            thumbX = transCircleRadius;
                        } else if (getX >= viewWidth - transCircleRadius) {
                            LogUtil.debug("SwitchButton", "edge right");
                            thumbX = viewWidth - transCircleRadius;
                        }
                    } else {
                        thumbX = getX;
                    }
                    invalidate();
                    return true;
                default:
                    // Other actions, such as extra pointers, are not consumed.
                    return false;
            }
        }
        return false;
    }
    public void setChecked(boolean b) {
        // Changes the state and redraws without calling the listener.
        checked = b;
        invalidate();
    }
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }
    public final void setCheckedAndNotify(boolean b) {
        setChecked(b);
        // Calls the listener without a null check, so one must be set first or this throws.
        checkedListener.onCheckedChanged(b);
    }
    /**
     * Reports this class's own enabled flag rather than View's.
     */
    @Override
    public boolean isEnabled() { return enabled; }
}
