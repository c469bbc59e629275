package com.ali.babasecurity.privacyknight.app.view.effect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs glass breaks over an activity. create adds a full-window overlay that draws every running
 * shard; the broken view itself is hidden while its shard runs and shown again at the end.
 */
public final class BreakManager {
    public final Map<View, GlassShard> shardsByView = new HashMap<>();
    public final LinkedList<GlassShard> shardQueue = new LinkedList<>();
    public BreakCallback callback;
    final View overlay;

    private BreakManager(Activity activity) {
        overlay = new BreakView(activity, this);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static BreakManager create(Activity activity) {
        EffectUtils.baseSize = EffectUtils.dpToPx(28);
        EffectUtils.sizePadding = EffectUtils.dpToPx(4);
        return new BreakManager(activity);
    }

    public void setCallback(BreakCallback callback) {
        this.callback = callback;
    }

    /** The overlay draws the shards in the order they were queued. */
    private static final class BreakView extends View {
        private final BreakManager manager;
        private final int[] location = new int[2];

        BreakView(Context context, BreakManager manager) {
            super(context);
            this.manager = manager;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            getLocationInWindow(location);
            for (GlassShard shard : manager.shardQueue) {
                shard.draw(canvas, location[0], location[1]);
            }
        }
    }
}
