/*
 * Runs the new-user photo step and then the video step against files registered through VaultHost,
 * and checks the files, the guide preferences and the next activities. The shared
 * NewUserDataLoader singleton gets the image and video lists from MediaHider before either
 * activity opens. The photo activity then starts the video activity with action_video, and that
 * activity is built from the recorded intent. A separate test checks how DragLayout positions its
 * second child.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.manager.media.VaultHost;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.widget.DragLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The new-user step lists all device photos, select all and hide, then the video
 * step, skipped, leads to the main screen; the guide flags are set.
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserPicVideoJobTest {

    /**
     * Idling the main looper after each click runs the work the click posts, so assertions see its
     * effects.
     */
    private static void click(NewUserPicVideoActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photosThenVideosSelectAllHideSkip() throws Exception {
        VaultHost host = new VaultHost(true);
        // Each addMedia call takes, in order: whether the item is a video, a path relative to
        // host.ext, a bucket id, a time in milliseconds and a size in bytes. Here that makes two
        // photos and one video.
        host.addMedia(false, "DCIM/n1.jpg", "dcim", 1500000000000L, 1000);
        host.addMedia(false, "DCIM/n2.jpg", "dcim", 1500000100000L, 1000);
        host.addMedia(true, "Movies/n.mp4", "movies", 1500000000000L, 1000);
        NewUserDataLoader loader = NewUserDataLoader.InstanceHolder.instance;
        // The loader's callbacks must receive both lists before the activities are built, because
        // the activities read the singleton.
        MediaHider.getInstance().getImages(null, loader.imageCallback);
        MediaHider.getInstance().getVideos(null, loader.videoCallback);
        VaultHost.drain();

        NewUserPicVideoActivity photos = Robolectric.buildActivity(NewUserPicVideoActivity.class,
                new Intent("action_image").putExtra("issue_count", 2)).setup().get();
        // These two clicks, in this order, select all photos and then hide them: afterwards both
        // photos are in the vault and n1.jpg is gone from its folder.
        click(photos, R.id.e2);
        click(photos, R.id.e5);
        VaultHost.drain();

        assertEquals(2, host.vaultFiles(false).length);
        assertFalse(new File(host.ext, "DCIM/n1.jpg").exists());
        assertTrue(PrefsUtils.getBoolean("pref.user.guide.photo", false));
        assertTrue(PrefsUtils.getBoolean("pref.user.guide.done", false));
        // Finishing the photo step starts the same activity again with action_video rather than
        // going to the main screen.
        Intent next = shadowOf(photos).getNextStartedActivity();
        assertEquals("action_video", next.getAction());
        assertEquals(NewUserPicVideoActivity.class.getName(), next.getComponent().getClassName());

        NewUserPicVideoActivity videos = Robolectric.buildActivity(NewUserPicVideoActivity.class, next).setup().get();
        // Skipping the video step leaves Movies/n.mp4 in place, sets pref.user.guide.video and
        // starts MainActivity.
        click(videos, R.id.e4);
        assertEquals(MainActivity.class.getName(), shadowOf(videos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrefsUtils.getBoolean("pref.user.guide.video", false));
        assertTrue(new File(host.ext, "Movies/n.mp4").exists());
        assertTrue(videos.isFinishing());
    }

    @Test
    public void dragLayoutPlacesItsViewsFromItsOwnLeftEdge() {
        DragLayout drag = new DragLayout(RuntimeEnvironment.getApplication());
        drag.addView(new View(RuntimeEnvironment.getApplication()));
        drag.addView(new View(RuntimeEnvironment.getApplication()));
        // The layout is not inflated from XML here, so onFinishInflate is called by hand.
        drag.onFinishInflate();
        drag.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The layout sits at left 50 with width 300, yet its second child must span 0 to 300,
        // which is relative to the layout itself and not 50 to 350.
        drag.layout(50, 0, 350, 400);
        assertEquals(0, drag.getChildAt(1).getLeft());
        assertEquals(300, drag.getChildAt(1).getRight());
    }
}
