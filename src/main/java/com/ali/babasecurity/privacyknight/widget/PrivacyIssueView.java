/*
 * Draws a white center circle with up to four faint rings that expand outward and fade, like a
 * pulse. An endlessly repeating three-second animation updates the shared alpha and currentRadius
 * fields and calls invalidate, and onDraw draws from them. The animation starts in the
 * constructor, restarts on reattach and is canceled on detach. The radii are half of dimension
 * resources.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ali.babasecurity.privacyknight.R;
import com.nineoldandroids.animation.ValueAnimator;

/**
 *
 * 用于状态页面的
 */
public class PrivacyIssueView extends View {

    private int alpha = 0;
    private final float strokeWidth;
    private final float minRadius;
    private final float maxRadius;
    private final float ringStrokeWidth;
    private int currentRadius;
    private int ringCount = 4;
    private float ringSpacing;
    private float alphaStep;
    private ValueAnimator animator;
    private Paint paint = new Paint();


    public PrivacyIssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(51, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);

        maxRadius = context.getResources().getDimensionPixelSize(R.dimen.ht) / 2;
        minRadius = context.getResources().getDimensionPixelSize(R.dimen.hv) / 2;
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.hw);
        ringStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.hu);

        // Gap between neighboring rings. For example, with minRadius 40 and maxRadius 120, it is
        // 20.
        ringSpacing = (maxRadius - minRadius) / ringCount;
        alphaStep = 15.0F;

        animator = ValueAnimator.ofFloat(0f, 1.5f);
        animator.setDuration(3000L);
        animator.setStartDelay(100L);
        animator.setRepeatCount(-1);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Shifts the animated value from 0..1.5 to -0.5..1. In the first third of each
                // cycle the value is not positive, so the last frame's alpha and radius are kept,
                // which makes a pause. After that the radius grows linearly from min to max and
                // alpha falls from 80 to 0; a value of 0.5 gives alpha 40 at the midpoint radius.
                float value = (Float) animation.getAnimatedValue() - 0.5f;
                if(value > 0) {
                    alpha = (int) (80 * (1 - value));
                    currentRadius = (int) (minRadius + value * (maxRadius - minRadius));
                }
                invalidate();
            }
        });
        // 开启动画
        animator.start();
    }

    public PrivacyIssueView(Context context) {
        this(context, null);
    }

    public PrivacyIssueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setColor resets alpha to full each frame, so the center circle is opaque before the loop
        // lowers alpha for the rings.
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setStrokeWidth(strokeWidth);

        // 先画中心圆
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, minRadius, paint);

        int tempAlpha = alpha;
        int tempRadius = currentRadius;
        // Each ring lies ringSpacing further out with 15 less alpha. A ring is drawn only within
        // the min and max radii and with positive alpha. For example, starting alpha 40 gives
        // rings at 40, 25 and 10, and the fourth ring at -5 is skipped.
        for(int i = 0;i < ringCount;i++) {
            paint.setAlpha(tempAlpha);
            paint.setStrokeWidth(ringStrokeWidth);
            if(tempRadius >= minRadius && tempRadius <= maxRadius && tempAlpha > 0)
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, tempRadius, paint);
            tempRadius += ringSpacing;
            tempAlpha -= alphaStep;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the animation when the view is attached again after onDetachedFromWindow
        // canceled it.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }


}
