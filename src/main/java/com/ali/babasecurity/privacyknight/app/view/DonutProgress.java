/*
 * Draws all four parts in onDraw from three values: max, progress and the bottom text, and each
 * setter triggers a redraw through invalidate. The ring's diameter fits the width and the height
 * left after space for the bottom text.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Ring progress of the privacy clean result: an unfinished ring, the finished arc over it, the
 * percentage in the middle and a line of text under the ring.
 */
public class DonutProgress extends View {
    /**
     * Divisor for both the sweep and the percentage; setMax keeps it positive.
     */
    private int max = 100;
    private int progress = 0;
    private String outterBottomText = "";
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 6dp, converted to pixels for this screen, shared by both ring paints.
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(stroke);
        // White with alpha 0x40, so the unfinished track shows faintly behind the white arc.
        unfinishedPaint.setColor(0x40FFFFFF);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(stroke);
        finishedPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, getResources().getDisplayMetrics()));
        bottomTextPaint.setColor(Color.WHITE);
        bottomTextPaint.setTextAlign(Paint.Align.CENTER);
        bottomTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /** A max of 0 or less is ignored. */
    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    /** Values above max are kept at max. */
    public void setProgress(int progress) {
        // Also clamps negative values to 0, so the arc never sweeps backwards.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setOutterBottomText(String text) {
        // Null becomes empty so drawText always gets a string.
        outterBottomText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = finishedPaint.getStrokeWidth();
        // Two bottom-text heights are kept below the ring for the caption.
        float bottomSpace = bottomTextPaint.getTextSize() * 2;
        // Example: 300x400 px with 14sp text at 42 px gives bottomSpace 84 and a stroke of 18, so
        // size = min(300, 316) - 18 = 282.
        float size = Math.min(getWidth(), getHeight() - bottomSpace) - stroke;
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2f;
        // Half a stroke in from the top, so the stroke is not clipped by the view's edge.
        float top = stroke / 2f;
        ring.set(left, top, left + size, top + size);
        canvas.drawArc(ring, 0, 360, false, unfinishedPaint);
        // Starts at 12 o'clock (-90°) and sweeps clockwise; progress 25 of max 100 sweeps 90°.
        canvas.drawArc(ring, -90, 360f * progress / max, false, finishedPaint);
        // Offsets by the average of ascent and descent so the digits sit vertically centred in the
        // ring.
        float baseline = ring.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Integer division truncates: progress 1 of max 3 shows "33%".
        canvas.drawText(progress * 100 / max + "%", ring.centerX(), baseline, textPaint);
        // Places the caption baseline three quarters of the way down the reserved space below the
        // ring.
        canvas.drawText(outterBottomText, getWidth() / 2f, ring.bottom + bottomSpace * 0.75f, bottomTextPaint);
    }
}
