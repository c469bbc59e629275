package com.ali.babasecurity.privacyknight.app.view.effect;

import android.view.View;

/**
 * Listener of one shard: reports the fall to the manager's callback and, at the end, removes the
 * shard, shows its view again and reports onBreakFallingEnd (or onBreakCancelEnd).
 */
public final class ShardEndListener implements GlassShard.Listener {
    final BreakManager manager;
    final View view;

    public ShardEndListener(BreakManager manager, View view) {
        this.manager = manager;
        this.view = view;
    }

    @Override
    public void onCrackEnd(GlassShard shard) {
        if (manager.callback != null) {
            manager.callback.onBreakFalling();
        }
    }

    @Override
    public void onEnd(GlassShard shard, boolean cancelled) {
        manager.shardQueue.remove(shard);
        manager.shardsByView.remove(view);
        view.setVisibility(View.VISIBLE);
        manager.overlay.invalidate();
        if (manager.callback != null) {
            if (cancelled) {
                manager.callback.onBreakCancelEnd();
            } else {
                manager.callback.onBreakFallingEnd();
            }
        }
    }
}
