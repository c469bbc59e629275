package com.ali.babasecurity.privacyknight.app.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.lsjwzh's RecyclerViewPager (not served): a RecyclerView that snaps one item per
 * page and tells its listeners when the page changes. Only the members the app calls.
 */
public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void onPageChanged(int oldPosition, int newPosition);
    }

    public List<OnPageChangedListener> onPageChangedListeners = new ArrayList<>();
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private int currentPosition = 0;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapHelper.attachToRecyclerView(this);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        changePage(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            View snapped = snapHelper.findSnapView(getLayoutManager());
            if (snapped != null) {
                changePage(getChildAdapterPosition(snapped));
            }
        }
    }

    private void changePage(int position) {
        if (position < 0) {
            return;
        }
        int old = currentPosition;
        currentPosition = position;
        if (onPageChangedListeners != null) {
            for (OnPageChangedListener listener : new ArrayList<>(onPageChangedListeners)) {
                listener.onPageChanged(old, position);
            }
        }
    }
}
