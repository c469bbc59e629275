/*
 * Paints a centred scan effect on one view: a faint halo, a white inner circle, a translucent
 * outer ring, the icon bitmap and, at the end, an expanding ripple. A single repeating animator
 * drives it, and each tick runs the branch for the current state, changes the shared radius,
 * alpha, scale and stroke fields, saves the tick's value and calls invalidate so that onDraw
 * paints those fields. State 1 moves itself to 2 when the animator's value first falls, while
 * states 0 and 3 are set from outside. The registered listener is called at most once and then
 * cleared.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ali.babasecurity.privacyknight.R;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Draws the scan animation as a state machine driven by the callback set up in the constructor.
 * state 0 clears everything, 1 grows the circles and slides the icon in, 2 pulses the icon, and 3
 * plays the finish sequence. PrivacyScanView.IconRotationListener sets states 0 and 3.
 */
public class PrivacyScanAnimationView extends View {

    /**
     * Three places call this and then null it: state 0, state 3 once ringAlpha reaches 0, and
     * onDraw at the first ring it draws outside state 3.
     */
    private ScanAnimationListener scanListener;
    private final float maxHaloRadius;
    private float haloRadius;
    private float innerCircleRadius;
    private float outerCircleRadius;

    private final float baseRadius;
    /**
     * -1 keeps the icon hidden, because onDraw draws it in state 1 only once this is at least 0,
     * and state 1 first sets it after the value passes 0.7.
     */
    private float bitmapOffset = -1;
    private final float maxOuterRadius;
    /**
     * Per-tick pixel step that regrows the inner circle, thins its stroke and narrows the ripple;
     * it is also the floor for the inner stroke width.
     */
    private final float stepSize;
    /**
     * Inner edge of the ripple band, because onDraw centres the stroke at ringRadius + ringWidth /
     * 2.
     */
    private float ringRadius;
    private float ringWidth = 50;
    /**
     * The alphas count down by one per tick in state 3, and onDraw skips the halo and the outer
     * ring once theirs reach 0.
     */
    private int haloAlpha = 05;
    private int outerRingAlpha = 51;
    private int ringAlpha = 51;

    public interface ScanAnimationListener {
        /**
         * Called when the scan finished.
         */
        void onScanFinished();
    }

    private Paint paint;
    private Matrix matrix;

    private int whiteColor;
    private int haloColor;
    private int outerRingColor;
    private Bitmap icon;
    private int iconWidth, iconHeight;
    private int scaledWidth, scaledHeight;
    private int ringColor;
    /**
     * Animator value of the previous tick, which state 1 compares against to detect the start of
     * the reverse pass.
     */
    private float animatedValue = 0;
    private float strokeWidth;
    /**
     * Icon scale: it moves between about 1 and 1.1 in state 2, and in state 3 it shrinks to 0 and
     * also scales the circles.
     */
    private float scaleFactor = 1;
    private ValueAnimator animator;

    /**
     * Set when the state 3 shrink ends, or in state 0; from then the inner circle regrows and
     * onDraw may draw it as a ring.
     */
    private boolean innerDone = false;

    /**
     * Direction of the state 2 pulse.
     */
    private boolean scalingUp = true;

    public PrivacyScanAnimationView(Context context) {
        this(context, null);
    }

    public PrivacyScanAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivacyScanAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setAntiAlias(true);

        matrix = new Matrix();
        // The drawable is cast to BitmapDrawable, so construction throws ClassCastException unless
        // the resource is a bitmap drawable.
        icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.r)).getBitmap();
        iconWidth = icon.getWidth();
        iconHeight = icon.getHeight();
        // Each dimension is halved, turning a diameter in pixels into a radius drawn around the
        // view centre.
        maxHaloRadius = context.getResources().getDimension(R.dimen.hz) / 2;
        baseRadius = context.getResources().getDimension(R.dimen.i1) / 2;
        maxOuterRadius = context.getResources().getDimension(R.dimen.i3) / 2;
        // 3 dp converted to pixels and truncated to an int: at density 2.0 this gives 6 px, and at
        // 1.5 it gives 4.5, truncated to 4.
        stepSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
            context.getResources().getDisplayMetrics());
        outerRingAlpha = 51;
        haloAlpha = 05;
        whiteColor = getResources().getColor(android.R.color.white);
        // White at the starting alpha; state 3 rebuilds these colours as the alphas count down.
        outerRingColor = Color.argb(outerRingAlpha, 255, 255, 255);
        haloColor = Color.argb(haloAlpha, 255, 255, 255);
        ringColor = Color.argb(51, 255, 255, 255);
        // Starting inner stroke, which state 3 thins by stepSize per tick down to stepSize.
        strokeWidth = baseRadius / 2;
        //初始化属性
        scaledHeight = iconHeight;
        scaledWidth = iconWidth;
        innerDone = false;
        scalingUp = true;
        scaleFactor = 1;
        animatedValue = 0;
        state = 1;

        // One animator runs the whole view: 0 to 1 over 1000 ms after a 100 ms delay, repeating
        // forever (-1 is INFINITE) and reversing each pass (2 is REVERSE), so values run 0, 1, 0,
        // 1 and so on.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setStartDelay(100);
        animator.setRepeatCount(-1);
        animator.setRepeatMode(2);
        //设置插值器
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animValue) {
                switch (state) {
                    // Jumps straight to the cleared look: every alpha becomes 0, so onDraw skips
                    // the halo, the outer ring and the ripple, and the inner circle is set to the
                    // full baseRadius with innerDone, so it draws as a thin stepSize ring.
                    case 0:
                        //当整个动画结束 下游执行动画时调用
                        ringAlpha = 0;
                        innerDone = true;
                        haloAlpha = 0;
                        innerCircleRadius = baseRadius;
                        strokeWidth = stepSize;
                        outerRingAlpha = 0;
                        if (scanListener != null) {
                            scanListener.onScanFinished();
                            scanListener = null;
                        }
                        break;
                    case 1:
                        // The inner circle appears only in the second half of the forward pass: it
                        // is 0.5 times baseRadius at 0.75 and the full baseRadius at 1.0. The
                        // outer radius tracks the value linearly up to maxOuterRadius at 1.0.
                        if ((Float) animValue.getAnimatedValue() > 0.5f) {//当扫描动画执行时调用
                            innerCircleRadius = ((Float) animValue.getAnimatedValue() - 0.5f) * 2
                                * baseRadius;
                        }
                        // Slides the icon up into place: at 0.8 the offset is 0.2 times iconHeight
                        // below centre, falling to 0 at 1.0. The != 0 check stops updates if it
                        // lands exactly on 0.
                        if ((Float) animValue.getAnimatedValue() > 0.7f && bitmapOffset != 0) {
                            bitmapOffset = iconHeight - (Float) animValue.getAnimatedValue() * iconHeight;

                        }
                        // The value falls only once the animator turns at 1 and starts its reverse
                        // pass, so the intro lasts one forward sweep.
                        if ((Float) animValue.getAnimatedValue() < animatedValue) {
                            state = 2;
                        }
                        // The halo grows twice as fast as the value and reaches the maximum at
                        // 0.5. The check reads the previous radius, so one tick may overshoot
                        // (1.04 times the maximum at 0.52) before the next tick clamps it.
                        if (haloRadius < maxHaloRadius) {
                            haloRadius = 2 * (Float) animValue.getAnimatedValue() * maxHaloRadius;
                        } else {
                            haloRadius = maxHaloRadius;
                        }
                        //外边环变大
                        outerCircleRadius = (Float) animValue.getAnimatedValue() * maxOuterRadius;
                        Log.d("PrivacyScanIconView", "mInnerCircleRadius=" + innerCircleRadius + "mOuterCircleRadius=" + outerCircleRadius);
                        Log.d("PrivacyScanIconView", "getAnimatedValue=" + animValue.getAnimatedValue());
                        break;
                    case 2:
                        //保证绘制画面的圆形尺寸不变
                        outerCircleRadius = maxOuterRadius;
                        innerCircleRadius = baseRadius;
                        haloRadius = maxHaloRadius;
                        // Steps 0.006 per tick: from 1, 17 steps reach 1.102 and flip the
                        // direction to down, then the scale falls until it is below 1 and flips
                        // back up.
                        if (scalingUp) {
                            scaleFactor += 0.006F;
                            if (scaleFactor > 1.1f) {
                                scalingUp = false;
                            }
                        } else {
                            scaleFactor -= 0.006F;
                            if (scaleFactor < 1) {
                                scalingUp = true;
                            }
                        }
                        Log.d("PrivacyScanIconView", "scaleFactor=" + scaleFactor + "getAnimatedValue:" + animValue.getAnimatedValue() + " getCurrentPlayTime=" + animValue.getCurrentPlayTime());
                        break;
                    case 3:
                        // Post-decrement: the colour uses the current alpha and the field then
                        // drops by one, so the halo, starting at 5, disappears after five ticks
                        // and the outer ring, starting at 51, after 51 ticks.
                        if (haloAlpha > 0) {
                            haloColor = Color.argb(haloAlpha--, 255, 255, 255);
                        }
                        if (outerRingAlpha > 0) {
                            outerRingColor = Color.argb(outerRingAlpha--, 255, 255, 255);
                        }
                        //图标缩小倍率
                        if (scaleFactor > 0.1F) {
                            // From 1.0, 0.03 per tick brings the scale near 0.1 in about 30 ticks,
                            // after which it is forced to 0 so onDraw stops drawing the icon.
                            scaleFactor -= 0.03f;
                        } else {
                            scaleFactor = 0;
                        }
                        // Shrink phase: the inner radius is multiplied by the already reduced
                        // scale each tick, so the cuts compound (ticks at 0.9 and 0.87 leave 0.783
                        // of the start). The outer radius shrinks by the square root, which is
                        // slower. The phase ends once the inner radius is at most 0.2 times
                        // baseRadius.
                        if (innerCircleRadius > baseRadius * 0.2F && !innerDone) {
                            innerCircleRadius = innerCircleRadius * scaleFactor;
                            outerCircleRadius = (float) (outerCircleRadius * Math.sqrt(scaleFactor));
                        } else {
                            innerDone = true;
                        }
                        //绘制扫描完成动画
                        if (innerDone) {
                            // Regrow phase: the inner circle climbs stepSize per tick to exactly
                            // baseRadius, and once it is at least half of baseRadius the stroke
                            // thins by stepSize per tick, clamped at stepSize. For example, with
                            // baseRadius 60 and stepSize 6 the stroke goes 30, 24, 18, 12, 6.
                            if (innerCircleRadius < baseRadius - stepSize) {
                                innerCircleRadius += stepSize;
                            } else {
                                innerCircleRadius = baseRadius;
                            }
                            if (innerCircleRadius >= baseRadius / 2 && strokeWidth >= stepSize) {
                                strokeWidth -= stepSize;
                                if (strokeWidth < stepSize) {
                                    strokeWidth = stepSize;
                                }
                            }
                        }
                        //波纹动画
                        if (ringRadius + ringWidth / 2 < maxOuterRadius) {
                            // The ripple moves out 10 px per tick while its outer edge, ringRadius
                            // + ringWidth / 2, is inside maxOuterRadius, and narrows by stepSize
                            // while it is wider than stepSize. It advances from the first state 3
                            // tick even before onDraw shows it.
                            ringRadius += 10;
                            if (ringWidth > stepSize) {
                                ringWidth -= stepSize;
                            }
                        }
                        //白色透明度渐变
                        if (ringAlpha > 0 && ringRadius > maxOuterRadius / 2) {
                            // Fading starts only once the ripple passes half of maxOuterRadius,
                            // one alpha step per tick from 51, so ringAlpha reaches 0 after 51
                            // such ticks.
                            ringColor = Color.argb(ringAlpha--, 255, 255, 255);
                        }
                        if (ringAlpha == 0 && scanListener != null) {
                            // The ripple has faded: the finish sequence is over, reported once.
                            ScanAnimationListener listener = scanListener;
                            scanListener = null;
                            listener.onScanFinished();
                        }
                        break;
                    default:
                        break;
                }
                // Saved after the switch so that the next tick's state 1 check compares against
                // this value.
                animatedValue = (Float) animValue.getAnimatedValue();
                // onDraw only reads the fields set above, so every visible change comes from this
                // tick.
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * This is package-private so PrivacyScanView.IconRotationListener can change the phase
     * directly.
     */
    int state = 1;

    /**
     * Set a animation listener to the scan so that when the scan finished the
     * listener can be notified.
     *
     * @param listener The listener that will be notified to when the scan finished.
     */
    public void setScanAnimationListener(ScanAnimationListener listener) {
        scanListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already started the animator, so this restarts it only after
        // onDetachedFromWindow cancelled it; the fields keep the values they had at the cancel.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reset to FILL each frame because the inner ring, the ripple and the outer ring leave the
        // shared paint in STROKE style.
        paint.setStyle(Paint.Style.FILL);

        //draw halo
        if (haloAlpha > 0) {
            // The halo is a filled circle at the view centre, drawn until haloAlpha reaches 0.
            paint.setColor(haloColor);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, haloRadius, paint);
        }

        //draw inner circle
        if (innerDone && innerCircleRadius > baseRadius / 2) {
            // When the finish sequence regrows the circle past half of baseRadius, it is drawn as
            // a ring. Outside state 3, that first drawn ring also notifies the listener once.
            paint.setColor(whiteColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerCircleRadius, paint);
            if (scanListener != null && state != 3) {
                scanListener.onScanFinished();
                scanListener = null;
            }
        } else {
            // Until innerDone, the inner circle is a filled white disc.
            paint.setColor(whiteColor);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, innerCircleRadius, paint);
        }

        switch (state) {
            //清空
            case 0:
                // Returns before the icon and the outer ring are drawn.
                return;
            //扫描
            case 1:
                // Draws the icon at the size set in the constructor once the inner circle is wider
                // than half its height, shifted down by bitmapOffset so that it rises into the
                // centre.
                if (innerCircleRadius > scaledHeight / 2
                    && bitmapOffset >= 0) {
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    canvas.drawBitmap(icon, getWidth() / 2 - scaledWidth / 2, getHeight() / 2
                        - scaledHeight / 2 + bitmapOffset, paint);//原图
                    Log.d("PrivacyScanIconView", "drawBitmap=" + bitmapOffset);
                }
                break;
            //绘制画面的变大缩小
            case 2:
                //draw animate icon
                matrix.reset();
                // Integer truncation: a 100 px icon at scale 1.05 becomes 105, and the translate
                // offsets it by 52 from the centre, using int division on both sides.
                scaledWidth = (int) (iconWidth * scaleFactor);
                scaledHeight = (int) (iconHeight * scaleFactor);
                matrix.postScale(scaleFactor, scaleFactor);
                matrix.postTranslate(getWidth() / 2 - scaledWidth / 2, getHeight() / 2 - scaledHeight / 2);
                canvas.drawBitmap(icon, matrix, paint);
                Log.d("PrivacyScanIconView", "scaleFactor=" + scaleFactor);
                break;
            //动画变大
            case 3:
                if (scaleFactor > 0.0F) {
                    //draw animate icon
                    matrix.reset();
                    scaledWidth = (int) (iconWidth * scaleFactor);
                    scaledHeight = (int) (iconHeight * scaleFactor);
                    matrix.postScale(scaleFactor, scaleFactor);
                    matrix.postTranslate(getWidth() / 2 - scaledWidth / 2, getHeight() / 2 - scaledHeight / 2);
                    canvas.drawBitmap(icon, matrix, paint);
                }
                // The ripple shows only once the icon is below half size, although ringRadius has
                // been advancing since state 3 began.
                if (scaleFactor < 0.5F) {
                    //draw ring
                    if (ringAlpha > 0) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(ringColor);
                        paint.setStrokeWidth(ringWidth);
                        // A stroke is centred on its radius, so ringRadius + ringWidth / 2 puts
                        // the inner edge of the band at ringRadius.
                        canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                            ringRadius + ringWidth / 2, paint);
                    }
                }

                break;
            default:
                break;
        }

        //draw outer ring
        if (outerRingAlpha > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(outerRingColor);
            // A stroke of width outer minus inner at the mean radius fills exactly the band
            // between the two circles: inner 40 and outer 100 give a 60 px stroke at radius 70,
            // covering 40 to 100.
            paint.setStrokeWidth(outerCircleRadius - innerCircleRadius);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                (outerCircleRadius + innerCircleRadius) / 2, paint);
        }
    }

}
