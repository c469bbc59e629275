package com.ali.babasecurity.privacyknight.app.view.effect;

/**
 * Events of a glass break, reported by BreakManager on the main thread. Every method does nothing
 * here; a caller overrides the ones it needs.
 */
public class BreakCallback {

    /** A shard has started to crack. */
    public void onBreakStart() {
    }

    /** The cracks are drawn and the pieces start to fall. */
    public void onBreakFalling() {
    }

    /** Every piece has fallen; the shard is gone and its view is visible again. */
    public void onBreakFallingEnd() {
    }

    /** The shard was cancelled before its pieces had fallen. */
    public void onBreakCancelEnd() {
    }
}
