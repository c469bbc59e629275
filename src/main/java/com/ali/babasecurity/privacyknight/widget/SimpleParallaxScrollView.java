package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView whose header view scrolls at half speed, so the content slides over it.
 */
public class SimpleParallaxScrollView extends ScrollView {
    private View header;

    public SimpleParallaxScrollView(Context context) {
        super(context);
    }

    public SimpleParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeader(View header) {
        this.header = header;
        updateParallax();
    }

    /**
     * Moves the header down by half the scroll offset.
     */
    public void updateParallax() {
        if (header != null) {
            header.setTranslationY(getScrollY() / 2f);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateParallax();
    }
}
