/*
 * Sends push messages through TaobaoIntentService and checks three results: the rows stored in
 * PushTable, the notification posted and the message preferences. push delivers each message as id
 * and body extras to a freshly created service and then idles the main looper so posted work
 * finishes. PushMessageParser is also tested on its own, with good and bad bodies.
 */
package com.ali.babasecurity.privacyknight.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.PushTable;
import com.ali.babasecurity.privacyknight.prefs.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An Agoo message through TaobaoIntentService reaches ProcessInteractReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private void push(String id, String body) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaobaoIntentService.class);
        intent.putExtra("id", id);
        intent.putExtra("body", body);
        // startCommand is called with flags 0 and start id 1 right after create; every message
        // gets its own service instance.
        Robolectric.buildService(TaobaoIntentService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesAreStoredAndActedOnByCategory() {
        Application app = RuntimeEnvironment.getApplication();
        // Category 1 carries jump 1 and a url, and it must show notification 1000 whose content
        // intent is an ACTION_VIEW intent.
        push("m1", "{\"title\":\"Hello\",\"text\":\"World\",\"url\":\"http://127.0.0.1/x\","
                + "\"exts\":{\"category\":1,\"jump\":1}}");
        // Category 2 must end up as the newest message id in prefs.default and switch on the
        // message dot; category 3 is checked here only as a stored row.
        push("m2", "{\"title\":\"Reply\",\"exts\":{\"category\":2}}");
        push("m3", "{\"title\":\"Result\",\"exts\":{\"category\":3}}");

        // Sorting by push_message_id puts m1 first, so moveToFirst reads the first message sent.
        Cursor c = app.getContentResolver().query(PushTable.getContentUri(), null, null, null, "push_message_id");
        assertNotNull(c);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("m1", c.getString(c.getColumnIndex("push_message_id")));
        assertEquals("Hello", c.getString(c.getColumnIndex("push_title")));
        assertEquals(1, c.getInt(c.getColumnIndex("push_category")));
        c.close();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1000);
        assertNotNull(n);
        assertEquals("Hello", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());

        android.content.SharedPreferences prefs = app.getSharedPreferences("prefs.default", Context.MODE_PRIVATE);
        assertEquals("m2", prefs.getString("pref.nearest_message_id", null));
        assertTrue(prefs.getBoolean(PrefKeys.showMessageDotKey, false));
    }

    @Test
    public void parserReadsExtsAndRefusesBadBodies() {
        // The fields category, jump and image1 are read from the nested exts object.
        PushMessageEntity e = PushMessageParser.parse("{\"title\":\"t\",\"exts\":{\"category\":3,\"jump\":0,\"image1\":\"i\"}}");
        assertEquals(3, e.category);
        assertEquals(0, e.jump);
        assertEquals("i", e.image1);
        // A body without exts, and text that is not JSON at all, both make parse return null
        // instead of throwing.
        assertNull(PushMessageParser.parse("{\"title\":\"no exts\"}"));
        assertNull(PushMessageParser.parse("not json"));
    }
}
