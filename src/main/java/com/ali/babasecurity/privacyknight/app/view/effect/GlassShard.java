/*
 * Animates one view breaking on the BreakManager overlay in two ValueAnimator phases that share
 * progress. start records the view's window position, builds the crack Path and the falling pieces
 * from the snapshot, hides the view and runs the cracking phase. When cracking ends, runPhase
 * chains the falling phase; the end of that phase, or a cancel in either phase, calls end, which
 * frees the piece bitmaps and tells the Listener. On every frame, the overlay's onDraw calls draw,
 * which reads state and progress to draw either the cracked snapshot or the moving pieces.
 */
package com.ali.babasecurity.privacyknight.app.view.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One break of one view. start hides the view and draws its snapshot on the manager's overlay,
 * with cracks running out from the break point (radial lines and rings); then the snapshot is cut
 * along the cracks into Petal pieces that fall, turn and fade, outer pieces first. state goes
 * 0 (new), 1 (cracking), 2 (falling), 3 (ended).
 */
public final class GlassShard {

    /** Told when the cracks are drawn and when the shard has ended. */
    public interface Listener {
        /**
         * Called once, when the cracking phase ends without a cancel, after state has become 2.
         */
        void onCrackEnd(GlassShard shard);

        /**
         * Called once, when the shard reaches state 3. cancelled is true when the running animator
         * was cancelled, in either phase.
         */
        void onEnd(GlassShard shard, boolean cancelled);
    }

    public int state;
    /** Set once start has run, so a shard is started only once. */
    public boolean finished;

    private final BreakManager manager;
    private final View view;
    private final Bitmap snapshot;
    /**
     * Break point in the snapshot's own coordinates; the cracks and rings are centred on it.
     */
    private final Point point;
    private final ShardWorld world;
    private final Random random = new Random();
    private final Path cracks = new Path();
    private final Path reveal = new Path();
    private final List<Petal> petals = new ArrayList<>();
    /**
     * Window position of the view, taken once in start; later layout moves of the view are not
     * followed.
     */
    private final int[] location = new int[2];
    private Listener listener;
    private ValueAnimator animator;
    private float progress;
    /**
     * Distance from point to the farthest snapshot corner, set by buildPieces.
     */
    private float maxRadius;

    public GlassShard(BreakManager manager, View view, Bitmap snapshot, Point point, ShardWorld world) {
        this.manager = manager;
        this.view = view;
        this.snapshot = snapshot;
        this.point = point;
        this.world = world;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // A second call does nothing, so the pieces are built and the view is hidden only once.
        if (finished) {
            return;
        }
        finished = true;
        view.getLocationInWindow(location);
        buildPieces();
        // The view is hidden only after its pieces exist, and from here on only the overlay shows
        // it; a listener such as ShardEndListener makes it visible again in onEnd.
        view.setVisibility(View.INVISIBLE);
        state = 1;
        runPhase(world.crackDuration);
    }

    /** Cuts the snapshot along radial cracks and rings; each cell becomes one Petal. */
    private void buildPieces() {
        int width = snapshot.getWidth();
        int height = snapshot.getHeight();
        float px = point.x;
        float py = point.y;
        maxRadius = 0;
        // The farthest corner sets how far the cracks reach: a 200 by 100 snapshot broken at (50,
        // 50) gives hypot(150, 50), about 158.
        float[][] corners = {{0, 0}, {width, 0}, {0, height}, {width, height}};
        for (float[] c : corners) {
            maxRadius = Math.max(maxRadius, (float) Math.hypot(c[0] - px, c[1] - py));
        }
        int sectors = Math.max(3, world.complexity);
        float[] angles = new float[sectors];
        for (int j = 0; j < sectors; j++) {
            // Each angle moves by up to 0.4 of a sector width either way, so neighbouring angles
            // stay at least 0.2 of a sector apart and in order around the circle.
            float jitter = (random.nextFloat() - 0.5f) * 0.8f;
            angles[j] = (float) (2 * Math.PI * (j + jitter) / sectors);
        }
        List<Float> radii = new ArrayList<>();
        radii.add(0f);
        float radius = Math.max(1, EffectUtils.baseSize);
        // With baseSize 56, ringGrowth 1.6 and maxRadius 158, the rings are 0, 56, 89.6 and 143.4,
        // and 229.4 is not added. The outer ring is 158 * 1.5 + 1 = 238, giving 5 ring radii in
        // all.
        while (radius < maxRadius) {
            radii.add(radius);
            radius *= world.ringGrowth;
        }
        // The last ring lies outside every corner so the cells cover the whole snapshot.
        radii.add(maxRadius * 1.5f + 1);
        int rings = radii.size();
        float[][] xs = new float[rings][sectors];
        float[][] ys = new float[rings][sectors];
        for (int k = 0; k < rings; k++) {
            for (int j = 0; j < sectors; j++) {
                float r = radii.get(k);
                // Inner rings are stretched or shrunk by up to 15% at each point to make the crack
                // uneven. The centre stays exact, and the outer ring stays beyond every corner.
                if (k > 0 && k < rings - 1) {
                    r *= 1 + (random.nextFloat() - 0.5f) * 0.3f;
                }
                xs[k][j] = px + r * (float) Math.cos(angles[j]);
                ys[k][j] = py + r * (float) Math.sin(angles[j]);
            }
        }
        cracks.reset();
        // Radial cracks pass through the inner rings only, not through the outer ring beyond the
        // snapshot.
        for (int j = 0; j < sectors; j++) {
            cracks.moveTo(px, py);
            for (int k = 1; k < rings - 1; k++) {
                cracks.lineTo(xs[k][j], ys[k][j]);
            }
        }
        // Each ring is closed by coming back to sector 0 through j % sectors.
        for (int k = 1; k < rings - 1; k++) {
            cracks.moveTo(xs[k][0], ys[k][0]);
            for (int j = 1; j <= sectors; j++) {
                cracks.lineTo(xs[k][j % sectors], ys[k][j % sectors]);
            }
        }
        petals.clear();
        RectF bounds = new RectF();
        Path cell = new Path();
        Canvas canvas = new Canvas();
        // Each cell spans rings k to k+1 and sectors j to next. At k = 0 both inner points are the
        // break point, so the centre cells are triangles.
        for (int k = 0; k < rings - 1; k++) {
            for (int j = 0; j < sectors; j++) {
                int next = (j + 1) % sectors;
                cell.reset();
                cell.moveTo(xs[k][j], ys[k][j]);
                cell.lineTo(xs[k][next], ys[k][next]);
                cell.lineTo(xs[k + 1][next], ys[k + 1][next]);
                cell.lineTo(xs[k + 1][j], ys[k + 1][j]);
                cell.close();
                cell.computeBounds(bounds, true);
                // Bounds are clamped to the snapshot and cells lying wholly outside it are
                // skipped, so an outer ring can give fewer pieces than there are sectors.
                int left = Math.max(0, (int) Math.floor(bounds.left));
                int top = Math.max(0, (int) Math.floor(bounds.top));
                int right = Math.min(width, (int) Math.ceil(bounds.right));
                int bottom = Math.min(height, (int) Math.ceil(bounds.bottom));
                if (right <= left || bottom <= top) {
                    continue;
                }
                // A null bitmap drops this piece, which leaves a gap in the fall.
                Bitmap piece = EffectUtils.createBitmapSafe(right - left, bottom - top, Bitmap.Config.ARGB_8888, 2);
                if (piece == null) {
                    continue;
                }
                canvas.setBitmap(piece);
                canvas.save();
                // The canvas is shifted so the cell's clamped top-left lands at the piece's
                // origin, then clipped to the cell, so only that quad of the snapshot is copied.
                canvas.translate(-left, -top);
                canvas.clipPath(cell);
                canvas.drawBitmap(snapshot, 0, 0, null);
                canvas.restore();
                // Outer rings get the smaller order, so they fall first.
                petals.add(new Petal(left, top, piece, (rings - k) * sectors + j));
            }
        }
        // After sorting, the list index sets each piece's fall delay in draw.
        Collections.sort(petals);
    }

    private void runPhase(long duration) {
        // Each phase restarts progress at 0 and uses a new animator with a fresh listener.
        progress = 0;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                manager.overlay.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well. This flag tells the
            // two apart, so a cancelled phase ends the shard instead of starting the fall.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    end(true);
                } else if (state == 1) {
                    state = 2;
                    if (listener != null) {
                        listener.onCrackEnd(GlassShard.this);
                    }
                    // The fall lasts fallDuration + fallSpread, so the last piece, which starts
                    // fallSpread late, still gets its full fallDuration.
                    runPhase(world.fallDuration + world.fallSpread);
                } else {
                    end(false);
                }
            }
        });
        animator.start();
    }

    private void end(boolean cancelled) {
        state = 3;
        // The piece bitmaps are recycled and the list is cleared. With state 3, draw shows
        // nothing, and the snapshot bitmap is not touched here.
        for (Petal petal : petals) {
            petal.bitmap.recycle();
        }
        petals.clear();
        if (listener != null) {
            listener.onEnd(this, cancelled);
        }
    }

    /** Draws this shard on the overlay, whose window position is overlayX, overlayY. */
    void draw(Canvas canvas, int overlayX, int overlayY) {
        // Both positions are window coordinates, so their difference places the view's origin in
        // overlay coordinates.
        float originX = location[0] - overlayX;
        float originY = location[1] - overlayY;
        if (state == 1) {
            canvas.save();
            canvas.translate(originX, originY);
            canvas.drawBitmap(snapshot, 0, 0, world.piecePaint);
            reveal.reset();
            // The cracks show only inside a circle that grows from the break point to the farthest
            // corner as progress goes from 0 to 1. The minimum of 1 keeps the circle non-empty on
            // the first frame.
            reveal.addCircle(point.x, point.y, Math.max(1, progress * maxRadius), Path.Direction.CW);
            canvas.clipPath(reveal);
            canvas.drawPath(cracks, world.crackPaint);
            canvas.restore();
        } else if (state == 2) {
            float total = world.fallDuration + world.fallSpread;
            float elapsed = progress * total;
            int count = petals.size();
            for (int i = 0; i < count; i++) {
                Petal petal = petals.get(i);
                // Pieces start one after another across fallSpread: 11 pieces and 500 ms give a 50
                // ms step, so piece 10 starts at 500 ms.
                float delay = count > 1 ? world.fallSpread * i / (float) (count - 1) : 0;
                // t is the time in seconds since this piece started; life is its fraction of
                // fallDuration, clamped to 0..1.
                float t = Math.max(0, elapsed - delay) / 1000f;
                float life = Math.min(1, Math.max(0, elapsed - delay) / world.fallDuration);
                // Distance fallen is half of gravity times t squared, scaled by 0.5 + speed / 4.
                // drift adds a sideways push and a spin of 300 degrees per second per unit,
                // turning around the piece's offsetX, offsetY point.
                float fall = 0.5f * world.gravity * (0.5f + petal.speed / 4f) * t * t;
                float side = petal.drift * world.gravity * 0.25f * t;
                petal.matrix.reset();
                petal.matrix.postRotate(petal.drift * 300 * t, petal.offsetX, petal.offsetY);
                petal.matrix.postTranslate(originX + petal.x + side, originY + petal.y + fall);
                // Opacity falls as 1 - life squared: half way through, a piece is at 191 of 255,
                // and at its end it is invisible.
                world.piecePaint.setAlpha((int) (255 * (1 - life * life)));
                canvas.drawBitmap(petal.bitmap, petal.matrix, world.piecePaint);
            }
            // The paint is shared through world, so its alpha is restored for the cracking draw
            // and for other shards.
            world.piecePaint.setAlpha(255);
        }
    }
}
