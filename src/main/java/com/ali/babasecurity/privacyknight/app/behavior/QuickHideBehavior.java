/*
 * Slides a view out of the way while nested content scrolls down, and slides it back when the
 * content scrolls up, as a CoordinatorLayout behavior attached to that view. onNestedPreScroll
 * only looks at the sign of each scroll step and zeroes the running distance whenever the
 * direction flips. onNestedScroll then adds the distance the scrolling view actually consumed and,
 * once that passes the threshold either way, animates translationY through slideTo. These
 * callbacks share the distance, direction and visibility fields for the whole life of the
 * behavior.
 */
package com.ali.babasecurity.privacyknight.app.behavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ali.babasecurity.privacyknight.R;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.nineoldandroids.animation.ObjectAnimator;

public class QuickHideBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Scroll distance needed before the view is hidden or shown again.
     */
    private int   threshold;
    /**
     * 1 once the view was slid away, -1 once it was slid back.
     */
    private int   visibilityState;
    /**
     * Scroll distance accumulated since the direction last changed.
     */
    private int   scrollOffset;
    /**
     * The direction of scroll movement.
     */
    private int   scrollDirection;
    /**
     * The slide that is running, if any. slideTo cancels it before it starts the next one, so two
     * animations never drive translationY at once.
     */
    private ObjectAnimator animator;

    /**
     * With this constructor threshold stays 0, so any positive consumed scroll hides the view.
     */
    public QuickHideBehavior() {
    }

    public QuickHideBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styles = context.getTheme().obtainStyledAttributes(new int[]{ R.attr.g2 });
        // The threshold is half of the theme dimension. For example, a 112 px dimension gives 56
        // px, and a missing attribute gives 0.
        threshold = styles.getDimensionPixelSize(0, 0) / 2;
        styles.recycle();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child
            , View directTargetChild, View target, int nestedScrollAxes) {
        // Only vertical nested scrolls are followed. A purely horizontal scroll is declined, so
        // none of the later callbacks fire for it.
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target
            , int dx, int dy, int[] consumed) {
        // Nothing is written to consumed, so the scrolling view keeps the whole dy. Example: after
        // a scroll down, a dy of -5 sets the direction to -1 and restarts the count at 0.
        if (dy > 0 && scrollDirection != 1) {   // scroll down
            scrollDirection = 1;
            scrollOffset = 0;
        } else if (dy < 0 && scrollDirection != -1) {    // scroll up
            scrollDirection = -1;
            scrollOffset = 0;
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child
            , View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        scrollOffset += dyConsumed;
        float translationY;
        // With a threshold of 48, consumed steps of 30 and 30 add up to 60, which is over 48, so
        // the view hides. An invisible child is never slid away, but showing it again has no
        // visibility check.
        if (scrollOffset > threshold && visibilityState != 1
                && child.getVisibility() == View.VISIBLE) {
            visibilityState = 1;
            if (child instanceof AppBarLayout) {
                // An AppBarLayout moves up by its own height, so it ends just above its current
                // place.
                translationY = -child.getHeight();
            } else if (child instanceof LinearLayout ||
                    child instanceof FloatingActionsMenu) {
                // These views move down until their top sits at the coordinator's bottom edge. For
                // example, a parent 1920 px high and a top at 1700 give a translation of 220.
                translationY = coordinatorLayout.getHeight() - child.getTop();
            } else {
                // Other view types get a translation of 0 and stay put, although visibilityState
                // still records them as hidden.
                translationY = 0;
            }
            slideTo(child, translationY);
        } else if (scrollOffset < -threshold && visibilityState != -1) {
            visibilityState = -1;
            slideTo(child, 0f);
        }
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, View child
            , View target, float velocityX, float velocityY, boolean consumed) {
        // Returning false leaves the fling to the scrolling view. Only consumed scroll distance
        // moves this view.
        return false;
    }

    private void slideTo(View view, float y) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // Animates from the current translation to y over 250 ms.
        animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{y})
                .setDuration(250L);
        animator.start();
    }
}
