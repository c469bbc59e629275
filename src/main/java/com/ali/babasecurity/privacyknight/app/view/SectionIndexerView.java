/*
 * A vertical index strip that draws section titles in equal-height slots and turns touches into a
 * selected slot. onDraw lays out the titles and highlights the one at selectedIndex.
 * dispatchTouchEvent maps the touch Y to a slot, stores it in selectedIndex and redraws. An
 * optional TextView shows the touched title while the finger is down and is hidden on release.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

public class SectionIndexerView extends View {
    private SectionIndexListener sectionIndexListener;
    private TextView           textView;
    private String[]           sectionArray;
    private float              fontHeight;
    /**
     * -1 means no slot is selected, so onDraw uses the normal paint for every title.
     */
    private int                selectedIndex = -1;
    private Paint              textPaint;
    private Paint              highlightPaint;

    public SectionIndexerView(Context context) {
        super(context);
    }

    public SectionIndexerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionIndexerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setSectionArray(String[] sectionArray) {
        this.sectionArray = sectionArray;
        if (sectionArray != null) {
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int sectionLen = sectionArray == null ? 0 : sectionArray.length;
        if (sectionLen == 0) return;
        // The paints are built once, on the first draw that has sections, because they need
        // resources. highlightPaint copies the size and anti-aliasing and changes only the colour
        // and weight.
        if (textPaint == null) {
            textPaint = new Paint();
            Resources res = getResources();
            textPaint.setColor(res.getColor(R.color.g6));
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(res.getDimension(R.dimen.bf));
            highlightPaint = new Paint(textPaint);
            highlightPaint.setColor(res.getColor(R.color.g7));
            highlightPaint.setFakeBoldText(true);

            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // fontHeight is top minus twice ascent, rounded up; for example top -30 and ascent -28
            // give -30 + 56 = 26.
            fontHeight = (float) (Math.ceil(fontMetrics.top - fontMetrics.ascent - fontMetrics.ascent));
        }
        int sectionHeight = getHeight();
        int sectionWidth  = getWidth();
        float cy = fontHeight;
        // Integer division, so leftover pixels stay unused at the bottom; for example a height of
        // 540 with 27 sections gives a pitch of 20.
        int sectionPitch = sectionHeight / sectionLen;
        // The first baseline sits half the font height below the centre of slot 0: (20 + 26) / 2 =
        // 23, then it moves down one pitch per title.
        float startY = (sectionPitch + cy) / 2;
        Paint paint = textPaint;
        for (int i = 0; i < sectionLen; i++) {
            String title = sectionArray[i];
            paint = i == selectedIndex ? highlightPaint : textPaint;
            canvas.drawText(title, (sectionWidth - paint.measureText(title)) / 2, startY, paint);
            startY += sectionPitch;
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        int sectionLen = sectionArray == null ? 0 : sectionArray.length;
        if (sectionLen == 0) return handled;
        int preIndex   = selectedIndex;
        // The touch Y becomes a slot index by its fraction of the height; for example y=300 of 600
        // with 26 sections gives 13. Touches past the bottom produce indexes that the range check
        // below rejects.
        int index      = (int) (event.getY() / getHeight() * sectionLen);
        TextView textView = this.textView;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The view only updates when the slot changes, but the event still counts as
                // handled.
                if (preIndex != index && index >= 0 && index < sectionLen) {
                    if (textView != null) {
                        textView.setText(sectionArray[index]);
                        textView.setVisibility(VISIBLE);
                    }
                    selectedIndex = index;
                    invalidate();
                }
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                selectedIndex = -1;
                invalidate();
                if (textView != null) {
                    textView.setVisibility(INVISIBLE);
                }
                handled = true;
                break;
            // ACTION_OUTSIDE leaves handled false and keeps the current selection.
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }

        return handled;
    }

    public interface SectionIndexListener {
    }

    public void setSectionIndexChangedListener(SectionIndexListener listener) {
        sectionIndexListener = listener;
    }
}
