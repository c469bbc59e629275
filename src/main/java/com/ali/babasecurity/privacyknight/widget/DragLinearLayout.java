/*
 * A LinearLayout the user can drag freely with a finger. It fades as it moves and snaps back to
 * its recorded bounds on release. After a drag of more than twice its height, it vibrates once,
 * hides itself with GONE, logs an analytics event and is no longer snapped back.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ali.babasecurity.analytics.StatisticsFacade;

public class DragLinearLayout extends LinearLayout{

    private float downX;
    private float downY;
    private float currentX;
    private float currentY;
    private int currentLeft;
    private int currentTop;
    private int currentRight;
    private int currentBottom;
    private int deltaX;
    private int deltaY;
    private int initLeft;
    private int initTop;
    private int initRight;
    private int initBottom;

    private boolean vibrated = false;
    /**
     * Replaced by the device's SDK level in the constructor; it gates the setAlpha calls.
     */
    private int sdkVersion = 10;

    private int initHeight;

    Vibrator vibrator;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        sdkVersion = android.os.Build.VERSION.SDK_INT;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Down events go to the superclass; move, up and cancel are handled here and return true so
     * the view keeps getting the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录当前的范围
                initHeight = getHeight();
                initLeft = getLeft();
                initBottom = getBottom();
                initRight = getRight();
                initTop = getTop();

                downX = event.getX();
                downY = event.getY();
                // 交给父类处理
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                currentY = event.getY();
                currentLeft = getLeft();
                currentTop = getTop();
                currentRight = getRight();
                currentBottom = getBottom();
                // Event coordinates are relative to the view, and the view moves with the finger.
                // So each move shifts the view by the finger's distance from the down point,
                // bringing that point back under the finger.
                deltaX = (int) (currentX - downX);
                deltaY = (int) (currentY - downY);
                // Opacity is 1 - |offset| / (2 * height). For example, with a height of 100, an
                // offset of 100 gives 0.5 and an offset of 200 gives 0.
                float dragOffset = getTop() - initTop;

                if(sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // 透明度渐变
                    setAlpha(1 - Math.abs(dragOffset / (initHeight * 2)));
                }

                // Fires once, when the vertical offset exceeds twice the initial height, for
                // example beyond 200 px for a 100 px view. It vibrates for 70 ms and hides the
                // view.
                if(Math.abs(dragOffset) - Math.abs(initHeight) * 2 > 0 && !vibrated && vibrator != null) {
                    // 如果满足震动条件
                    vibrator.vibrate(70);
                    vibrated = true;
                    setVisibility(GONE);
                    StatisticsFacade.trackEvent("slide_security_question_snackbar");
                }
                if(deltaX != 0 || deltaY != 0) {
                    layout(
                        currentLeft + deltaX,
                        currentTop + deltaY,
                        currentRight + deltaX,
                        currentBottom + deltaY
                    );
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A dismissed view stays hidden where it is; otherwise full opacity and the
                // down-time bounds are restored.
                if(!vibrated) {
                    if(sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        setAlpha(1);
                    }
                    layout(initLeft, initTop, initRight, initBottom);
                }
                break;
            default:
                handled = super.onTouchEvent(event);
                break;
        }


        return handled;
    }
}
