/*
 * Robolectric tests of the intruder photo screens. setUp installs IntruderTestHost, writes two
 * small JPEG files into CameraController.storageDirectory, and inserts a matching row for each
 * into IntruderDetectionTable and IntruderLogTable. The tests then open the gallery, the intrusion
 * log and the settings screen. They check what the adapters list, what a tap opens, what deletion
 * removes and what settings write to prefs. Adapter counts and file state are awaited with
 * IntruderTestHost.waitFor before asserting.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.ImageShowActivity;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDetectionActivity;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDetectionSettingsActivity;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderDetectionTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderLogTable;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.IntruderTestHost;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.intruder.view.IntruderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The intruder gallery shows the saved photos, opens one full screen, and deletes
 * the selected ones (rows and files); the settings store the attempt count and the photo limit;
 * the intrusion log lists its rows and a thumbnail opens ImageShowActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class IntruderGalleryJobTest {

    /**
     * Keeps the two files written by setUp, so the delete test can check that both are gone.
     */
    File[] files = new File[2];

    @Before
    public void setUp() throws Exception {
        IntruderTestHost.install();
        File dir = new File(CameraController.storageDirectory);
        dir.mkdirs();
        for (int i = 0; i < 2; i++) {
            // Times 1000 and 1001 give files 1000.jpg and 1001.jpg. The same time goes into
            // intruder_time, and image_path gets only the file name, not the full path.
            long time = 1000L + i;
            files[i] = new File(dir, time + ".jpg");
            FileOutputStream out = new FileOutputStream(files[i]);
            // A 40x30 bitmap compressed as JPEG at quality 90 gives each row a real image file to
            // load.
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ContentValues values = new ContentValues();
            values.put("package_name", "com.example.locked");
            values.put("intruder_time", time);
            values.put("image_path", files[i].getName());
            values.put("has_exposure", 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(IntruderDetectionTable.getContentUri(), values);
            // Removed before the second insert, so the log table row gets only package_name,
            // intruder_time and image_path.
            values.remove("has_exposure");
            RuntimeEnvironment.getApplication().getContentResolver().insert(IntruderLogTable.getContentUri(), values);
        }
    }

    @Test
    public void galleryShowsOpensAndDeletesPhotos() throws Exception {
        IntruderDetectionActivity activity = Robolectric.buildActivity(IntruderDetectionActivity.class).setup().get();
        final IntruderDetectionFragment fragment = (IntruderDetectionFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.cx);
        IntruderTestHost.waitFor(() -> fragment.adapter.getItemCount() == 2);
        // Repeated after waitFor, so the test fails here if the wait ended without the adapter
        // reaching two.
        assertEquals(2, fragment.adapter.getItemCount());

        // a tap opens the full-screen pager on that photo
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.di);
        // Measured and laid out by hand at 480x800 so the grid has child views for getChildAt;
        // without a layout pass it has none.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(1).performClick();
        // Applies the fragment commit from the tap, so container cx then holds the full-screen
        // fragment at position 1 with both records.
        activity.getSupportFragmentManager().executePendingTransactions();
        IntruderDetectionFullScreenFragment full = (IntruderDetectionFullScreenFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.cx);
        assertEquals(1, full.initialPosition);
        assertEquals(2, full.records.size());
        // Returns to the gallery fragment before the delete step, which still uses the fragment
        // looked up earlier.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // select all, confirm delete: rows and files go
        fragment.adapter.selectAll(true);
        // The listener is called directly with a new dialog and button index 0, so no dialog is
        // shown. Deletion is then awaited through the files' existence, and the table is expected
        // to be empty.
        new DeleteConfirmListener(fragment).onClick(new AlertDialog.Builder(activity).create(), 0);
        IntruderTestHost.waitFor(() -> !files[0].exists() && !files[1].exists());
        Cursor rows = activity.getContentResolver().query(IntruderDetectionTable.getContentUri(), null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertFalse(files[0].exists() || files[1].exists());
    }

    @Test
    public void intrusionLogListsRowsAndOpensThePhoto() throws Exception {
        IntruderListActivity log = Robolectric.buildActivity(IntruderListActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) log.findViewById(R.id.di);
        IntruderTestHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // performClick returns true only when the view has a click listener, and that listener
        // must start ImageShowActivity.
        View thumbnail = list.getChildAt(0).findViewById(R.id.o8);
        assertTrue(thumbnail.performClick());
        Intent show = shadowOf(log).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
    }

    @Test
    public void settingsStoreTheAttemptCountAndTheMaximumPhotos() {
        IntruderDetectionSettingsActivity activity = Robolectric.buildActivity(IntruderDetectionSettingsActivity.class).setup().get();
        IntruderDetectionSettingsFragment settings = (IntruderDetectionSettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.cx);
        // Opens the settings' choiceDialog. Picking position 4 here stores 5 in pref.error_times
        // and shows 5 in the text under R.id.o0.
        activity.findViewById(R.id.nx).performClick();
        ListView choices = settings.choiceDialog.getListView();
        choices.performItemClick(null, 4, 4);
        // The default 3 applies only when nothing is stored, so reading 5 shows the choice was
        // written.
        assertEquals(5, PrefsUtils.getInt("pref.error_times", 3));
        assertEquals("5", ((TextView) activity.findViewById(R.id.o0)).getText().toString());

        activity.findViewById(R.id.o1).performClick();
        // The second dialog is read from choiceDialog again after the click; position 1 stores 100
        // in pref.photo_counts.
        settings.choiceDialog.getListView().performItemClick(null, 1, 1);
        assertEquals(100, PrefsUtils.getIntOrMinusOne("pref.photo_counts"));
    }

    @Test
    public void galleryOpenedWithDetectionOffShowsNewPhotosOnceItIsOn() throws Exception {
        // Detection is off while the gallery is created and switched on only after setup. The rows
        // are then set to has_exposure 0 and the shared IntruderDataContainer is reloaded newest
        // first. Pausing and resuming must make the fragment list both entries.
        PrefsUtils.putBoolean("pref.intruder_detection", false).commit();
        ActivityController<IntruderDetectionActivity> controller = Robolectric.buildActivity(IntruderDetectionActivity.class).setup();
        PrefsUtils.putBoolean("pref.intruder_detection", true).commit();
        ContentValues unseen = new ContentValues();
        unseen.put("has_exposure", 0);
        // A null selection updates every row in the table, so both photos are marked with
        // has_exposure 0.
        RuntimeEnvironment.getApplication().getContentResolver().update(IntruderDetectionTable.getContentUri(), unseen, null, null);
        IntruderDataContainer.getInstance().loadEntries(RuntimeEnvironment.getApplication(),
                IntruderDataContainer.PROJECTION_WITH_EXPOSURE, "intruder_time desc", false);
        controller.pause().resume();
        final IntruderDetectionFragment fragment = (IntruderDetectionFragment)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.cx);
        IntruderTestHost.waitFor(() -> fragment.adapter.getItemCount() == 2);
        assertEquals(2, fragment.adapter.getItemCount());
    }
}
