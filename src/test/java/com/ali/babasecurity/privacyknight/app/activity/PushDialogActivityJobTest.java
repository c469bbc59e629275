/*
 * Robolectric tests of the push dialog flow, run against a local HTTP server. pushMessage inserts
 * a push row whose URLs point at that server and stores its id in the pref. The first test drives
 * PushDialogActivity through its whole lifecycle, and the second lets MainActivity start it. Both
 * tests share the static server, which is started once per class. Each test calls pushMessage
 * before launching, so the activity finds the row and the pref during setup.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.PushTable;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.LocalServer;

/**
 * With pref.nearest_message_id set, the push row's image shows, a tap opens its
 * link, and closing marks the message published and clears the pref. The main
 * screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDialogActivityJobTest {
    /**
     * Read by pushMessage and by the assertions to build URLs; it is assigned in startServer
     * before any test method runs.
     */
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.startForTests();
    }

    /** Writes the push row and the pref as ProcessInteractReceiver does. */
    static void pushMessage(String messageId) {
        ContentValues row = new ContentValues();
        row.put("push_message_id", messageId);
        row.put("push_title", "Hello");
        row.put("push_ticker", "Hello");
        row.put("push_text", "Text");
        row.put("push_url", server.base() + "/files/promo.html");
        row.put("push_category", 2);
        row.put("push_jump", 0);
        row.put("push_image2", server.base() + "/files/push.png");
        // push_url and push_image2 both resolve against the local server, so the test can check
        // the image load and the link that is opened.
        RuntimeEnvironment.getApplication().getContentResolver().insert(PushTable.getContentUri(), row);
        // The pref holds the same id as the row's push_message_id, which ties the stored message
        // to the dialog that reads it.
        PrefsUtils.putString("pref.nearest_message_id", messageId).apply();
    }

    @Test
    public void showsImageOpensLinkAndMarksPublished() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        pushMessage("m42");

        ActivityController<PushDialogActivity> controller = Robolectric.buildActivity(PushDialogActivity.class).setup();
        PushDialogActivity dialog = controller.get();
        final ImageView image = (ImageView) dialog.findViewById(R.id.t6);
        // Polls at most 250 times at 20 ms each, about 5 s in all, and idles the main looper each
        // round so posted callbacks run. It stops early once the image has both a drawable and a
        // click listener, so the click below only happens after the load finished or time ran out.
        for (int i = 0; i < 250 && !(image.hasOnClickListeners() && image.getDrawable() != null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(image.getDrawable() != null);
        image.performClick();
        // Returns the intent recorded when the click started an activity; the test checks its
        // target class and that WEBVIEW_URL equals the row's push_url.
        Intent page = shadowOf(dialog).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.base() + "/files/promo.html", page.getStringExtra("WEBVIEW_URL"));

        // The row should be marked only after the lifecycle ends with destroy. The query below
        // then expects push_has_published to be 1 and the pref to be reset to an empty string.
        controller.pause().stop().destroy();
        Cursor c = resolver.query(PushTable.getContentUri(), new String[] {"push_has_published"}, "push_message_id = ?",
                new String[] {"m42"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        assertEquals("", PrefsUtils.getRawString("pref.nearest_message_id"));
    }

    /** The main screen, started as WelcomeActivity starts it, opens the push dialog 2 s later. */
    @Test
    public void mainScreenOpensPushDialogAfterItsDelay() throws Exception {
        pushMessage("m43");
        MainUiJobsTest.setPasscode(true);
        MainActivity main = MainUiJobsTest.launch(MainActivity.class, null);
        // Checked before any idling, to show the dialog is not started at once; the 2 s of looper
        // time that follow run the delayed start.
        assertFalse(opened(main, PushDialogActivity.class));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(opened(main, PushDialogActivity.class));
    }

    /**
     * Drains the activity's queue of started intents and returns true at the first one whose
     * component is the given class, skipping intents without a component. Every intent it reads is
     * consumed, so a later call sees only intents started after this one.
     */
    static boolean opened(Activity activity, Class<?> type) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }
}
