package com.ali.babasecurity.privacyknight.app.view.effect;

import android.graphics.Paint;

/**
 * Settings of a glass break: how many radial cracks, how long the cracking and the fall take, the
 * paint of the cracks and the pull that makes the pieces fall.
 */
public final class ShardWorld {
    /** Number of radial cracks drawn from the break point. */
    public int complexity = 12;
    /** Each ring of pieces is this many times wider than the one inside it. */
    public float ringGrowth = 1.6f;
    public long crackDuration = 400L;
    public long fallDuration = 1600L;
    /** The last piece starts falling this long after the first. */
    public long fallSpread = 500L;
    /** Pixels per second squared, scaled by each piece's speed. */
    public float gravity;
    public final Paint crackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint piecePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ShardWorld() {
        gravity = EffectUtils.dpToPx(900);
        crackPaint.setStyle(Paint.Style.STROKE);
        crackPaint.setStrokeWidth(Math.max(1, EffectUtils.dpToPx(1)));
        crackPaint.setColor(0xE6FFFFFF);
    }
}
