/*
 * A two-child FrameLayout that lets the user drag the lower "content" view up and down under a top
 * view, using ViewDragHelper. The content view moves between a collapsed top of paddingTop +
 * minOffset and an expanded top of expandedTop, which tracks the top view's height. DragCallback
 * captures the content view even when the top view is touched and clamps its top. On each move it
 * updates currentTop, slideOffset and state, then calls requestLayout so onLayout repositions both
 * children from currentTop. On release it settles toward one end, and computeScroll drives that
 * animation. When the content view sits at slideOffset 0, onTouchEvent forwards moves into it so
 * its own scrolling takes over.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.DensityUtil;

/**
 * 包含两个子View的布局
 *
 * 需要两个子View
 */
public class DragLayout extends FrameLayout {

    // 状态变化监听
    public StateListener listener;

    // 顶部view（被拖拽的）
    private View topView;

    // 底部view（被遮住的）
    View contentView;

    // 顶部view可以拖动到的最小top位置
    private int minOffset;

    // drag range
    private int dragRange;

    // 手动移动后，顶部view的top固定坐标
    private int currentTop = 405;

    // 上移后，原先的顶部view可以拖回的最大top位置（展开后的位置）
    private int expandedTop = 405;

    // 可以拖拽的状态
    public boolean interceptEnabled = true;

    // 下拉刷新的偏移阈值
    private float slideThreshold = 1.5F;

    // 状态
    public enum DragState {
        COLLAPSED(0),
        EXPANDED(1),
        SLIDING(2);
        private int value;

        DragState(int val) {
            value = val;
        }

        /**
         * Unknown values fall through to EXPANDED, so a bad restored value opens the layout.
         */
        static DragState fromValue(int value) {
            switch (value) {
                case 0:
                    return COLLAPSED;
                case 2:
                    return SLIDING;
                case 1:
                default:
                    return EXPANDED;
            }
        }
    }

    // 定位偏移
    private float slideOffset;

    // 是否允许向上拖拽
    private boolean dragUpEnabled = true;

    // touch标记
    private float downY;
    private float downX;


    /**
     * -1 means no id was given; onFinishInflate then uses the first two children instead.
     */
    private int topViewId = -1;
    private int contentViewId = -1;

    // 顶部view是否允许拖拽
    private boolean topDraggable = true;

    // 平滑拖拽开关
    private boolean smoothDrag = true;

    private boolean refreshing;

    /**
     * Starts EXPANDED; onLayout and onViewReleased choose different targets based on this value.
     */
    private DragState state = DragState.EXPANDED;

    /**
     * True once a forwarded move has been rewritten as a down event for the content view, so the
     * rewrite happens only once per gesture.
     */
    private boolean downRecorded = false;

    /**
     * While true, onTouchEvent stops feeding the drag helper and the content view receives the
     * events instead.
     */
    private boolean interceptingTouch = false;

    /**
     * Float.MAX_VALUE means no forwarding start yet, so the check in onTouchEvent that compares it
     * with the finger's y cannot fire before forwarding has begun.
     */
    private float touchStartY = Float.MAX_VALUE;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the first styled attribute as a pixel offset for the starting top (default 0 dp).
     * expandedTop starts equal to it, so the layout begins expanded at that position.
     */
    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragUpEnabled = false;

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DragLayout);
        currentTop = a.getDimensionPixelOffset(0,
            (int) DensityUtil.dpToPx(getResources(), 0.0F));
        expandedTop = currentTop;
        state = DragState.EXPANDED;
        topDraggable = true;
        a.recycle();
    }

    // 处理拖拽及状态的回调
    private DragCallback dragCallback = new DragCallback();

    // 拖拽的辅助类
    ViewDragHelper dragHelper = ViewDragHelper.create(this, 1.0F, dragCallback);

    /**
     * Requires at least two children. The id attributes must be given both or neither; otherwise
     * inflation fails with an exception.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        if(getChildCount() < 2) {
            throw new RuntimeException("Content view must contains two child views at least.");
        }

        if(topViewId != -1 && contentViewId == -1)
            throw new IllegalArgumentException(
                "You have set \"dtlTopView\" but not \"dtlDragContentView\". Both are required!"
            );
        if(contentViewId != -1 && topViewId == -1)
            throw new IllegalArgumentException(
                "You have set \"dtlDragContentView\" but not \"dtlTopView\". Both are required!"
            );

        // 如果子view设置了id
        if(contentViewId != -1 && topViewId != -1) {
            topView = findViewById(topViewId);
            contentView = findViewById(contentViewId);

            // 没有找到必要的view
            if(topView == null)
                throw new IllegalArgumentException("\"dtlTopView\" with id = \"@id/" + getResources().getResourceEntryName(
                    topViewId) + "\" has NOT been found. Is a child with that id in this " + getClass().getSimpleName() + "?"
                );
            if(contentView == null)
                throw new IllegalArgumentException("\"dtlDragContentView\" with id = \"@id/" + getResources().getResourceEntryName(
                    contentViewId) + "\" has NOT been found. Is a child with that id in this " + getClass().getSimpleName() + "?"
                );
        } else { // 都没设置id，使用前两个子view
            topView = getChildAt(0);
            contentView = getChildAt(1);
        }

    }


    /**
     * dragRange becomes the layout's height. When the top view's height differs from expandedTop,
     * an expanded layout follows the new height, while a collapsed one stays at minOffset. For
     * example, with expandedTop 405 and a top view measured at 300 while expanded, currentTop
     * becomes 300, a slide to 300 is posted, and expandedTop becomes 300.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        dragRange = getHeight();

        // The content view is laid out at this old top in this pass. The posted smoothSlideViewTo
        // then animates it to the new height, because the helper cannot animate while layout is in
        // progress.
        int prevTop = currentTop; // 原来的top位置
        int t0 = topView.getHeight(); // 顶部View的高度
        if(expandedTop != t0) {
            if(state == DragState.EXPANDED) {
                // 展开状态下跟随顶部view的新高度
                currentTop = t0;
                // 指定更新的位置
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dragHelper.smoothSlideViewTo(contentView, getPaddingLeft(), t0);
                        postInvalidate();
                    }
                });
            } else if(state == DragState.COLLAPSED) {
                // 如果是继续保持隐藏状态
                currentTop = minOffset;
            }
            expandedTop = t0;
        }


        // Sizes the content view to the layout's height minus minOffset, so that at the collapsed
        // top it reaches the bottom edge. The check skips this until the view has been measured.
        if(contentView != null && contentView.getHeight() != 0) {
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.height = getHeight() - minOffset;
            contentView.setLayoutParams(params);
        }

        // 从小到大排列（从上到下
        topView.layout(0,
            Math.min(
                topView.getPaddingTop(), // top
                currentTop - expandedTop // top
            ),
            r - l, // right
            currentTop //bottom
        );
        // The top view above spans from min(paddingTop, currentTop - expandedTop) to currentTop,
        // so it slides up with the content as it collapses. For example, with expandedTop 400,
        // currentTop 100 and padding 0, it is laid out from -300 to 100 and keeps its 400 px
        // height.
        contentView.layout(0, prevTop, r - l, prevTop + contentView.getHeight());
    }

    /**
     * Moves the content view by changing currentTop and letting the next onLayout place the
     * children; nothing is animated.
     */
    private void setTopPosition(int y) {
        currentTop = y;
        requestLayout();
    }

    private static class SavedState extends BaseSavedState {
        int state;

        protected SavedState() {
            super((Parcel) null);
        }

    }

    /**
     * Returns the superclass state as is; no drag state is added to it.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        return p;
    }

    /**
     * Only a SavedState is handled here; anything else goes to the superclass. If the content view
     * has no height yet, only the state is set; otherwise the layout jumps straight to the
     * collapsed or expanded top.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.state = DragState.fromValue(savedState.state);

        // 恢复到指定状态
        if(this.state == DragState.COLLAPSED) {
            if(contentView.getHeight() == 0) {
                this.state = DragState.COLLAPSED;
                if(listener != null) {
                }
            } else {
                setTopPosition(getPaddingTop() + minOffset);
            }
        } else {
            if(contentView.getHeight() == 0) {
                this.state = DragState.EXPANDED;
                if(listener != null) {
                }
            } else {
                setTopPosition(expandedTop);
            }
        }
    }

    /**
     * While the helper is settling, this keeps requesting animation frames; without it,
     * settleCapturedViewAt and smoothSlideViewTo would move the view by a single step and stop.
     */
    @Override
    public void computeScroll() {
        if(dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    // 拦截操作
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepts when the drag helper wants the gesture. Otherwise it intercepts an upward
        // move past the touch slop that is more vertical than horizontal, unless the layout is
        // collapsed. For example, with a slop of 8, a down at y 500 and a move to y 490 at the
        // same x gives yOff -10 and xOff 0, so the gesture is taken. A NullPointerException is
        // treated as not intercepting.
        try {
            if(interceptEnabled && dragHelper.shouldInterceptTouchEvent(event)) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    downX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float yOff = event.getY() - downY;
                    float xOff = event.getX() - downX;
                    int sTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if(state != DragState.COLLAPSED && yOff < -sTouchSlop && (xOff == 0
                            || Math.abs(yOff / xOff) > 1)) {
                        return true;
                    }
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 设默认的高度为层高，触摸的时候，拖到低于某个层高的时候，内部列表滚动到顶部，继续拉动，上层向下移动
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so this layout keeps receiving the rest of the gesture, even while
        // it forwards events to the content view.
        int action = MotionEventCompat.getActionMasked(event);
        // 未交给底部view时由拖拽辅助类处理
        if(!interceptingTouch)
            try {
                dragHelper.processTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // At the collapsed end (slideOffset 0), a move inside the content view's bounds is
        // forwarded to it. The first forwarded event is rewritten to ACTION_DOWN so the child sees
        // a complete gesture.
        if(action == MotionEvent.ACTION_MOVE && slideOffset == 0 && (event.getY() >= contentView
            .getTop() && event.getY() <= contentView.getBottom())) {
            interceptingTouch = true;
            if(!downRecorded) {
                touchStartY = event.getY();
                event.setAction(MotionEvent.ACTION_DOWN);
                downRecorded = true;
            }
            contentView.dispatchTouchEvent(event);
        }

        // Once the finger goes below where forwarding began, control returns to the drag helper,
        // so pulling down moves the layout again.
        if(interceptingTouch && touchStartY < event.getY()) {
            resetTouchState();
        }

        // Ends forwarding on up or cancel and still passes the event to the content view, so a
        // gesture it started receives its end.
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            resetTouchState();
            // 向下传递,交给底部view的回调处理
            contentView.dispatchTouchEvent(event);
        }
        return true;
    }

    /**
     * Puts the three forwarding fields back to their idle values; called at gesture end, on a
     * downward return, and when the helper moves the view.
     */
    private void resetTouchState() {
        downRecorded = false;
        interceptingTouch = false;
        touchStartY = Float.MAX_VALUE;
    }

    /**
     * 对Viewdraghelper的一些回调进行处理
     */
    private class DragCallback extends ViewDragHelper.Callback {

        // 上一次的回调中topView的top坐标
        private int lastTop;

        /**
         * The content view is always the moving child. A touch on the top view captures the
         * content view by hand and returns false; a touch on the content view returns true; any
         * other child is not captured.
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            boolean handled = false;
            if(child == topView && topDraggable) {
                // 如果滑动到topview，让contentview直接开始滚动
                dragHelper.captureChildView(contentView, pointerId);
            } else if(child == contentView) {
                // 会单独处理下层view的滚动问题
                handled = true;
            }
            return handled;
        }

        // 当部件发生滑动后触发（draghelper滑动触发的
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // slideOffset is 0 at the collapsed top and 1 at the expanded top. For example, with
            // minOffset 0 and expandedTop 400, a top of 200 gives 0.5.
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // 更新了当前对象的top值
            currentTop = top;
            lastTop = top;

            // 标记更新
            requestLayout();

            // 修改当前移动系数
            slideOffset = (float) (currentTop - minOffset) / (expandedTop - minOffset);

            if(interceptingTouch) resetTouchState();

            // Marks refreshing once slideOffset passes slideThreshold while a listener is set;
            // setRefreshing is the way to clear it.
            if(listener != null && slideOffset > slideThreshold && !refreshing) {
                refreshing = true;
            }


            // 如果已经滑动到指定功位置，就让state改变
            if(currentTop <= getPaddingTop() + minOffset) {
                state = DragState.COLLAPSED;
            } else if(currentTop >= topView.getHeight()) {
                state = DragState.EXPANDED;
            } else {
                state = DragState.SLIDING;
            }

            if(listener != null) listener.onStateChanged(state);
        }


        // 获取垂直方向上的拖拽范围，返回height，即为子view的高度
        @Override
        public int getViewVerticalDragRange(View child) {
            // The helper needs a non-zero vertical range before it will start a vertical drag; the
            // layout's height is used.
            return dragRange;
        }

        // 返回值决定child可以移动到的位置(垂直），越往上top越小
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // With dragUpEnabled there is only a lower bound. Otherwise the top is held between
            // the collapsed top and expandedTop. For example, with padding 0, minOffset 0 and
            // expandedTop 400, a proposed 450 becomes 400 and -20 becomes 0.
            if(dragUpEnabled) {
                // 如果默认是展开的，并且可以拖拽离开（上推
                return Math.max(top, getPaddingTop() + minOffset);
            }
            return Math.min(expandedTop, Math.max(top, getPaddingTop() + minOffset));
        }

        // 释放可移动的view（手指离开的时候）
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            // With no vertical speed, an expanded layout settles back to expanded. A sliding one
            // goes to whichever end is nearer. For example, with a 400 px top view, a collapsed
            // top of 0 and lastTop 150, the distance up (150) is smaller than the distance down
            // (250), so it collapses.
            if(yvel == 0.0) {
                if(state == DragState.EXPANDED) {
                    // 当前是展开的
                    dragHelper.settleCapturedViewAt(
                        releasedChild.getLeft(),
                        expandedTop + getPaddingTop()
                    );
                } else if(state == DragState.EXPANDED) {
                    dragHelper.settleCapturedViewAt(
                        releasedChild.getLeft(),
                        getPaddingTop() + minOffset
                    );
                } else {
                    // 拖拽中，停靠到较近的一端
                    int collapsed = getPaddingTop() + minOffset;
                    if((topView.getHeight() - lastTop) > (lastTop - collapsed)) {
                        dragHelper.settleCapturedViewAt(
                            releasedChild.getLeft(),
                            getPaddingTop() + minOffset
                        );
                    } else {
                        dragHelper.settleCapturedViewAt(
                            releasedChild.getLeft(),
                            expandedTop + getPaddingTop()
                        );
                    }
                }
                postInvalidate();
            } else {
                // A downward fling, or any release below expandedTop, expands; any other fling
                // collapses. postInvalidate starts the computeScroll loop that animates the
                // settle.
                int willSettledAt;
                // 根据速度方向和当前位置决定停靠位置
                if(yvel > 0 || currentTop > expandedTop) {
                    // drag down
                    willSettledAt = expandedTop + getPaddingTop();
                } else {
                    // drag up
                    willSettledAt = getPaddingTop() + minOffset;
                }
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), willSettledAt);
                postInvalidate();
            }
        }

        // ViewDragHelper的状态发生变化后触发
        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
        }
    }

    public DragState getState() {
        return state;
    }

    /**
     * Called from onViewPositionChanged after every move, with the state just computed.
     */
    public interface StateListener {
        public void onStateChanged(DragState state);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setSmoothDrag(boolean smooth) {
        this.smoothDrag = smooth;
    }
}
