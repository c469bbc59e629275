/*
 * Draws a translucent circle that spreads from the touch point over the layout's children. Each
 * ACTION_DOWN starts a ValueAnimator that grows radius, and dispatchDraw paints the circle after
 * the children, while other touch handling goes to RelativeLayout.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that draws a widening ripple from the touch point when pressed; clicks go to the
 * listener set with setOnClickListener as usual.
 */
public class RippleView extends RelativeLayout {
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX;
    private float touchY;
    private float radius;
    private ValueAnimator animator;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ripplePaint.setColor(0x33FFFFFF);
        // Clears ViewGroup's default will-not-draw flag so that the layout is treated as drawing
        // content of its own.
        setWillNotDraw(false);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            // A new press stops any running ripple, so only one circle grows at a time.
            if (animator != null) {
                animator.cancel();
            }
            // The end radius is the view's diagonal, which covers the whole view from any touch
            // point; a 300 by 400 view gives 500.
            animator = ValueAnimator.ofFloat(0f, (float) Math.hypot(getWidth(), getHeight()));
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    radius = (Float) animation.getAnimatedValue();
                    // On the last frame radius returns to 0, so dispatchDraw stops drawing and the
                    // ripple vanishes instead of staying at full size.
                    if (animation.getAnimatedFraction() >= 1f) {
                        radius = 0;
                    }
                    invalidate();
                }
            });
            animator.start();
        }
        // The base handling still runs, so presses and clicks still reach the OnClickListener.
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the ripple lies over them.
        super.dispatchDraw(canvas);
        if (radius > 0) {
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);
        }
    }
}
