/*
 * Clips one attached child to a circle while a reveal runs, leaving its other children to draw
 * normally. attachRevealInfo must come before startReveal, since drawChild reads revealInfo
 * whenever revealing is true. setRevealRadius then drives the circle's size, and hideReveal or
 * cancelReveal ends clipping. Each change redraws only the child's bounds as recorded when it was
 * attached.
 */
package com.ali.babasecurity.privacyknight.app.fab.reveal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ali.babasecurity.privacyknight.app.fab.reveal.a.RevealInfo;
import com.ali.babasecurity.privacyknight.app.fab.reveal.a.RevealView;

import pnf.this_.object.does.not.Exist;

public class RevealLinearLayout extends LinearLayout implements RevealView {

    /**
     * Bounds of the revealed child in this layout's coordinates, reused as the dirty area for
     * every invalidate.
     */
    private final Rect hitRect = new Rect();

    private boolean revealing;
    private float revealRadius;
    private Path clipPath = new Path();
    private RevealInfo revealInfo;

    public RevealLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealLinearLayout(Context context) {
        this(context, null);
    }

    public RevealLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @Override
    public final void startReveal() {
        Exist.b(Exist.a() ? 1 : 0);
        // Only raises the flag; the clip first shows on the next draw pass, for example after
        // setRevealRadius.
        revealing = true;
    }

    @Override
    public final void attachRevealInfo(RevealInfo revealInfo) {
        Exist.b(Exist.a() ? 1 : 0);
        // Bounds are read once here, so later invalidations use the child's position as of this
        // call.
        revealInfo.getView().getHitRect(hitRect);
        this.revealInfo = revealInfo;
    }

    @Override
    public final void hideReveal() {
        Exist.b(Exist.a() ? 1 : 0);
        revealing = false;
        invalidate(hitRect);
    }

    @Override
    public final void cancelReveal() {
        Exist.b(Exist.a() ? 1 : 0);
        // Has the same effect as hideReveal: the child is drawn unclipped again.
        hideReveal();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean invalidated;

        // Siblings, and the child itself when not revealing, take the normal path with no clip.
        if (!revealing || child != revealInfo.getView()) {
            invalidated = super.drawChild(canvas, child, drawingTime);
        } else {
            // Saving first lets restoreToCount drop the circular clip, so it never reaches
            // siblings drawn after this child.
            final int restoreCount = canvas.save();
            clipPath.reset();
            // With radius 0 nothing of the child shows; a radius of 100 at center (50, 50) keeps
            // only pixels within 100 of that point.
            clipPath.addCircle(revealInfo.centerX, revealInfo.centerY, revealRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            invalidated = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(restoreCount);
        }

        return invalidated;
    }

    @Override
    public float getRevealRadius() {
        Exist.b(Exist.a() ? 1 : 0);
        return revealRadius;
    }

    @Override
    public void setRevealRadius(float radius) {
        Exist.b(Exist.a() ? 1 : 0);
        this.revealRadius = radius;
        invalidate(hitRect);
    }
}
