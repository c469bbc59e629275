/*
 * Checks one rule of the new-user scan screen: NewUserAnimActivity.issueCount has to equal the
 * loader's countPendingTypes after each onDataReady call, however many calls there are. A local
 * server is started once before the test, and the shared NewUserDataLoader singleton is marked
 * fully loaded before the activity is built.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the main-screen tests rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainUiRulesTest {

    @org.junit.BeforeClass
    public static void server() throws Exception {
        // before any request class reads the api host
        server.LocalServer.startForTests();
    }

    /** The scan's issue count is one per kind found (0..3), however often the loader reports. */
    @Test
    public void issueCountIsRecountedOnEveryLoad() {
        PrefsUtils.getEditor().clear().commit();
        NewUserDataLoader loader = NewUserDataLoader.InstanceHolder.instance;
        // Marking apps, images and videos as loaded lets onDataReady count from complete data.
        loader.appsLoaded = loader.imagesLoaded = loader.videosLoaded = true;
        NewUserAnimActivity scan = Robolectric.buildActivity(NewUserAnimActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewUserAnimActivity.class)).setup().get();
        scan.onDataReady();
        int first = scan.issueCount;
        // Repeated calls must not add up: if 2 kinds were pending, an adding count would read 2, 4
        // and then 6 instead of staying 2.
        scan.onDataReady();
        scan.onDataReady();
        assertEquals(first, scan.issueCount);
        assertEquals(loader.countPendingTypes(), scan.issueCount);
        assertTrue(scan.issueCount <= 3);
    }

}
