/*
 * Emulates view transform properties on platforms older than Honeycomb. It attaches a zero-length,
 * fill-after Animation to each view and rebuilds that view's Transformation from stored alpha,
 * pivot, scale, rotation and translation. getInstance keeps one instance per view in a weak map.
 * Each geometry setter records the current bounds, stores the new value, then invalidates the
 * parent over the old and new areas together. Alpha changes only invalidate the view itself.
 */
package com.b.compat.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {

    public static final boolean useLegacy;

    static {
        // Parses the API level string; any level below Honeycomb selects the emulated path used by
        // ViewPropertyCompat.
        useLegacy = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Weak keys let a view's entry be collected with the view; the instance holds the view only
     * through viewRef, so the map does not keep it alive.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> instances;
    private final Camera camera;
    public float alpha;
    public float scaleX;
    public float scaleY;
    /**
     * Once either pivot setter runs, both stored pivots replace the centre defaults, so a pivot
     * never set then counts as 0.
     */
    private boolean pivotSet;
    public float pivotX;
    public float pivotY;
    public float translationX;
    public float translationY;
    public float rotationX;
    public float rotationY;
    public float rotationZ;
    private final RectF boundsTemp;
    private final RectF bounds;
    private final Matrix matrix;
    public final WeakReference<View> viewRef;

    static {
        instances = new WeakHashMap<View, ViewTransformAnimation>();
    }

    private ViewTransformAnimation(View view) {
        this.camera = new Camera();
        this.alpha = 1.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.boundsTemp = new RectF();
        this.bounds = new RectF();
        this.matrix = new Matrix();
        // Zero duration with fill-after keeps the final transformation applied, so the animation
        // acts as a static transform holder.
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        this.viewRef = new WeakReference<View>(view);
    }

    public static ViewTransformAnimation getInstance(View view) {
        ViewTransformAnimation viewTransformAnimation = instances.get(view);
        // A cached instance is reused only while it is still the view's current animation; if
        // something replaced it, a fresh instance with default values is created and attached.
        if (viewTransformAnimation == null || viewTransformAnimation != view.getAnimation()) {
            viewTransformAnimation = new ViewTransformAnimation(view);
            instances.put(view, viewTransformAnimation);
        }
        return viewTransformAnimation;
    }

    private void transformMatrix(Matrix matrix, View view) {
        final float width = view.getWidth();
        final float height = view.getHeight();
        final float pivotX = (this.pivotSet ? this.pivotX : (width / 2.0f));
        final float pivotY = (this.pivotSet ? this.pivotY : (height / 2.0f));
        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;
        if (rotationX != 0.0f || rotationY != 0.0f || rotationZ != 0.0f) {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            camera.getMatrix(matrix);
            camera.restore();
            // Shifting by minus the pivot before the camera matrix and back after it makes the
            // rotation turn about the pivot rather than the top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;
        if (scaleX != 1.0f || scaleY != 1.0f) {
            matrix.postScale(scaleX, scaleY);
            // Scaling about the origin is shifted back so the pivot stays put. With width 100,
            // default pivot 50 and scaleX 2, postScale gives 0..200, then -(50/100)*(200-100) =
            // -50 moves it to -50..150, still centred on 50.
            matrix.postTranslate(-(pivotX / width) * (scaleX * width - width), -(pivotY / height) * (scaleY * height - height));
        }
        matrix.postTranslate(this.translationX, this.translationY);
    }

    private void computeBounds(RectF rectF, View view) {
        rectF.set(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight());
        final Matrix matrix = this.matrix;
        matrix.reset();
        this.transformMatrix(matrix, view);
        matrix.mapRect(rectF);
        rectF.offset((float) view.getLeft(), (float) view.getTop());
        // A negative scale can flip the mapped rectangle; swapping the edges keeps left <= right
        // and top <= bottom for union and invalidate.
        if (rectF.right < rectF.left) {
            final float right = rectF.right;
            rectF.right = rectF.left;
            rectF.left = right;
        }
        if (rectF.bottom < rectF.top) {
            final float top = rectF.top;
            rectF.top = rectF.bottom;
            rectF.bottom = top;
        }
    }

    public final void updateBounds() {
        View view = this.viewRef.get();
        if (view != null) {
            this.computeBounds(this.boundsTemp, view);
        }
    }

    public final void setAlpha(float alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            final View view = this.viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }

    @Override
    protected final void applyTransformation(float v, Transformation transformation) {
        View view = this.viewRef.get();
        if (view != null) {
            transformation.setAlpha(this.alpha);
            this.transformMatrix(transformation.getMatrix(), view);
        }
    }

    public final void invalidateParent() {
        final View view = this.viewRef.get();
        if (view == null || view.getParent() == null) {
            return;
        }
        final RectF bounds = this.bounds;
        this.computeBounds(bounds, view);
        // Joining with the bounds captured by updateBounds before the change covers both old and
        // new positions; floor and ceil widen fractional edges to whole pixels.
        bounds.union(this.boundsTemp);
        ((View)view.getParent()).invalidate((int)Math.floor(bounds.left), (int)Math.floor(bounds.top), (int)Math.ceil(bounds.right), (int)Math.ceil(bounds.bottom));
    }

    public final void setPivotX(float pivotX) {
        if (!this.pivotSet || this.pivotX != pivotX) {
            // Bounds must be captured before the field changes, since invalidateParent needs the
            // old area to erase what was drawn there.
            this.updateBounds();
            this.pivotSet = true;
            this.pivotX = pivotX;
            this.invalidateParent();
        }
    }

    public final void setPivotY(float pivotY) {
        if (!this.pivotSet || this.pivotY != pivotY) {
            this.updateBounds();
            this.pivotSet = true;
            this.pivotY = pivotY;
            this.invalidateParent();
        }
    }

    public final void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            this.updateBounds();
            this.translationX = translationX;
            this.invalidateParent();
        }
    }

    public final void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            this.updateBounds();
            this.translationY = translationY;
            this.invalidateParent();
        }
    }
}
