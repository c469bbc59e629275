package com.ali.babasecurity.privacyknight.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar: the left part, in proportion to the progress (0 to 100), is filled.
 */
public class HProgressBar extends View {
    private float progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HProgressBar(Context context) {
        this(context, null);
    }

    public HProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x5533B5E5);
    }

    /** Percent, 0 to 100. */
    public void setProgress(int percent) {
        setProgress((float) percent);
    }

    /** Percent, 0 to 100; values outside are clamped. */
    public void setProgress(float percent) {
        progress = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
