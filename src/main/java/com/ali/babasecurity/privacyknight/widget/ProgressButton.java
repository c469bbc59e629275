/*
 * Draws a progress fill behind a centred text label inside a FrameLayout. onDraw paints the
 * rectangle, and the child TextView is then drawn over it. Clicks on the whole view go to the
 * optional OnProgressButtonClickListener. setMax, setProgress and setForeground each invalidate,
 * so the fill is redrawn.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A button that fills with the foreground colour as far as progress/max and shows a text on top.
 */
public class ProgressButton extends FrameLayout {
    public interface OnProgressButtonClickListener {
        void onClick();
    }

    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView textView;
    private int max = 100;
    private int progress;
    private OnProgressButtonClickListener listener;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so without this the fill would never appear.
        setWillNotDraw(false);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This is the fill colour until setForeground replaces it.
        foregroundPaint.setColor(0x33000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing.
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * The colour of the filled part.
     */
    public void setForeground(int color) {
        foregroundPaint.setColor(color);
        invalidate();
    }

    public void setOnProgressButtonClickListener(OnProgressButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A max or progress of zero or below draws no fill, which also avoids dividing by a zero
        // max.
        if (max > 0 && progress > 0) {
            // Progress above max is capped to the full width. Example: width 300 with progress 40
            // of 100 fills to 120.
            float right = getWidth() * Math.min(progress, max) / (float) max;
            canvas.drawRect(0, 0, right, getHeight(), foregroundPaint);
        }
    }
}
