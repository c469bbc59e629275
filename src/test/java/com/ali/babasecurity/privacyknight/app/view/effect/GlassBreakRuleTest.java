package com.ali.babasecurity.privacyknight.app.view.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * The glass break the glass cover unlocks on: the view is hidden while its shard cracks and falls,
 * the callback hears start-falling and falling-end in order, and the shard leaves the manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlassBreakRuleTest {

    @Test
    public void shardCracksFallsAndReportsTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View cover = new View(activity);
        cover.setBackgroundColor(0xFF3366AA);
        root.addView(cover, new FrameLayout.LayoutParams(300, 400));
        activity.setContentView(root);
        cover.layout(0, 0, 300, 400);

        BreakManager manager = BreakManager.create(activity);
        final List<String> events = new ArrayList<>();
        manager.setCallback(new BreakCallback() {
            @Override
            public void onBreakFalling() {
                events.add("falling");
            }

            @Override
            public void onBreakFallingEnd() {
                events.add("end");
            }
        });
        Bitmap snapshot = EffectUtils.captureView(cover);
        GlassShard shard = new GlassShard(manager, cover, snapshot, new Point(150, 200), new ShardWorld());
        shard.setListener(new ShardEndListener(manager, cover));
        manager.shardQueue.addLast(shard);
        manager.shardsByView.put(cover, shard);

        shard.start();
        assertEquals(1, shard.state);
        assertEquals(View.INVISIBLE, cover.getVisibility());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);

        assertEquals(3, shard.state);
        assertTrue(shard.finished);
        assertEquals("[falling, end]", events.toString());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertFalse(manager.shardsByView.containsKey(cover));
        assertTrue(manager.shardQueue.isEmpty());
    }
}
