/*
 * Covers the notification-lock screen: its on/off switch, the per-app lock list and how the screen
 * listens to package changes. Each test creates NotificationMonitorService before opening
 * NotificationLockActivity, and the assertions read the service's lockOff field or its static
 * isPackageLocked. Tapping row R.id.py toggles the lock, and that toggle decides whether list
 * R.id.q1 is shown. AppListAdapter is driven directly, with PackageEntry objects built through
 * reflection.
 */
package com.ali.babasecurity.privacyknight.app.notilock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import android.view.View;
import android.widget.FrameLayout;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragmentTest;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.manager.lock.notification.NotificationMonitorService;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** The notification lock screen's switch and per-app list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLockFragmentTest {

    /** PackageContainer makes the entries; its constructor is not public. */
    private static PackageEntry entry(String packageName) throws Exception {
        // The constructor is looked up by its exact (boolean, String) signature; if that changes,
        // getDeclaredConstructor throws NoSuchMethodException.
        java.lang.reflect.Constructor<PackageEntry> make = PackageEntry.class.getDeclaredConstructor(boolean.class, String.class);
        make.setAccessible(true);
        return make.newInstance(false, packageName);
    }

    @Test
    public void switchAndPerAppList() throws Exception {
        PrefsUtils.getEditor().clear().commit();
        // The service has to exist first, since the switch tap below is checked through this
        // instance's lockOff field.
        NotificationMonitorService service = Robolectric.buildService(NotificationMonitorService.class).create().get();
        NotificationLockActivity activity = LockSetupFragmentTest.launch(NotificationLockActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), NotificationLockActivity.class));
        SwitchButton lockSwitch = (SwitchButton) activity.findViewById(R.id.pz);
        // With cleared preferences the switch starts checked, meaning the lock is on.
        assertTrue(lockSwitch.checked);
        // Each tap on row R.id.py flips the lock: the first sets lockOff and the noti_lock_off
        // preference, and the second clears lockOff again.
        activity.findViewById(R.id.py).performClick();
        assertTrue(service.lockOff);
        assertTrue(PrefsUtils.getBoolean("noti_lock_off", false));
        activity.findViewById(R.id.py).performClick();
        assertFalse(service.lockOff);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.q1);
        AppListAdapter adapter = (AppListAdapter) list.getAdapter();
        PackageEntry entry = entry("com.example.chat");
        entry.extra = "Chat";
        adapter.setPackages(Collections.singletonList(entry));
        assertEquals(1, adapter.getItemCount());
        // The holder is created and bound by hand with a bare FrameLayout parent and view type 0,
        // so no layout pass is needed; each click on the row toggles that package's lock.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.performClick();
        assertTrue(NotificationMonitorService.isPackageLocked("com.example.chat"));
        row.itemView.performClick();
        assertFalse(NotificationMonitorService.isPackageLocked("com.example.chat"));

        PackageEntry added = entry("com.example.mail");
        added.extra = "Mail";
        // insertPackage at position 1 and removePackage both return true when they change the
        // list, and the item count follows: 1, then 2, then 1.
        assertTrue(adapter.insertPackage(added, 1));
        assertEquals(2, adapter.getItemCount());
        assertTrue(adapter.removePackage(entry));
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void switchTapAfterADragFlipsItAndACancelLeavesIt() throws Exception {
        PrefsUtils.getEditor().clear().commit();
        Robolectric.buildService(NotificationMonitorService.class).create();
        NotificationLockActivity activity = LockSetupFragmentTest.launch(NotificationLockActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), NotificationLockActivity.class));
        SwitchButton button = (SwitchButton) activity.findViewById(R.id.pz);
        button.draw(new android.graphics.Canvas());
        // Pressing at x 50, dragging to 0 and releasing turns the switch off; a tap that follows
        // turns it back on, and a press ended by ACTION_CANCEL leaves it as it was.
        touch(button, MotionEvent.ACTION_DOWN, 50);
        touch(button, MotionEvent.ACTION_MOVE, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        assertFalse(button.checked);
        // a tap after that drag turns it back on
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_UP, 0);
        assertTrue(button.checked);
        touch(button, MotionEvent.ACTION_DOWN, 0);
        touch(button, MotionEvent.ACTION_CANCEL, 0);
        assertTrue(button.checked);
    }

    private static void touch(SwitchButton button, int action, float x) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; y stays at
        // 10 and only x changes.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void aClosedScreenNoLongerListensToPackageChanges() {
        Robolectric.buildService(NotificationMonitorService.class).create();
        ActivityController<NotificationLockActivity> screen = Robolectric.buildActivity(NotificationLockActivity.class).setup();
        NotificationLockFragment fragment = (NotificationLockFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.cx);
        // adding returns false while the listener is still registered
        assertFalse(PackageContainer.getInstance().addPackageListener(fragment, null));
        // Destroying the screen has to unregister the fragment, which is why the same add now
        // succeeds.
        screen.pause().stop().destroy();
        assertTrue(PackageContainer.getInstance().addPackageListener(fragment, null));
        // The listener is removed again so that PackageContainer's shared instance does not keep
        // this dead fragment for later tests.
        PackageContainer.getInstance().removePackageListener(fragment);
    }

    @Test
    public void listShowsWhenTheLockIsTurnedOnAfterOpeningOff() {
        PrefsUtils.getEditor().clear().commit();
        NotificationMonitorService service = Robolectric.buildService(NotificationMonitorService.class).create().get();
        // Turning the lock off before the screen opens makes the list start as GONE; one tap on
        // R.id.py turns the lock on and shows the list.
        service.setLockOff(true);
        NotificationLockActivity activity = LockSetupFragmentTest.launch(NotificationLockActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), NotificationLockActivity.class));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.q1);
        assertEquals(View.GONE, list.getVisibility());
        activity.findViewById(R.id.py).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
