/*
 * Robolectric end-to-end tests for the main screens, built on a few shared helpers. launch builds
 * an activity up to resumed and drains the main looper. next returns the next started component or
 * action. tap sends a raw down/up touch. setPasscode saves a PIN and sets PasscodeState's private
 * passcodeSet flag by reflection. entry builds PackageEntry rows through a private constructor.
 * Before each test, preferences are cleared, the splash is marked as shown and the passcode flag
 * is reset. Work that ends on other threads (downloads, posts, package reloads) is awaited by
 * polling loops that mix Thread.sleep with main-looper idling. Some tests remove what they add to
 * shared singletons such as AppLockManager and the recommend loader's list.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.codecreater.LockCreateActivity;
import com.ali.babasecurity.privacyknight.app.fivestars.FiveStarsActivity;
import com.ali.babasecurity.privacyknight.app.fivestars.FiveStarsTipsActivity;
import com.ali.babasecurity.privacyknight.app.fragment.AppListFragment;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.CheckUpdateTable;
import com.ali.babasecurity.privacyknight.app.safebox.activity.SafeBoxDisplayActivity;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/** The main screens: start, drawer, home, app list, settings, lock way, guides, feedback, about, rating, new installs, manage space. */
@RunWith(RobolectricTestRunner.class)
public class MainUiJobsTest {

    @org.junit.BeforeClass
    public static void server() throws Exception {
        // before any request class reads the api host
        server.LocalServer.startForTests();
    }

    /**
     * Clearing preferences does not touch PasscodeState's in-memory flag, so setPasscode(false)
     * resets it too. Without that reset, a test could start as if the previous test's passcode
     * still existed.
     */
    @Before
    public void clean() throws Exception {
        PrefsUtils.getEditor().clear().commit();
        // a splash fetched by the application from the local server is taken as already shown
        PrefsUtils.putBoolean("pref.splash.displayed", true).commit();
        setPasscode(false);
    }

    /**
     * With set true, the type-1 PIN "1357" is saved first. Either way the private static
     * AtomicBoolean passcodeSet is overwritten by reflection, so the in-memory answer matches what
     * the test wants. With false nothing is removed from storage; clean() relies on the cleared
     * preferences for that.
     */
    static void setPasscode(boolean set) throws Exception {
        if (set) {
            PasscodeState.savePasscode(1, "1357");
        }
        Field f = PasscodeState.class.getDeclaredField("passcodeSet");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(set);
    }

    /**
     * A null intent becomes an explicit intent for type. setup() drives create through resume, and
     * idling the main looper afterwards runs work posted during start-up before the test inspects
     * the activity.
     */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), type);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fails with "nothing started" when the activity started nothing. Otherwise it returns the
     * component's class name, or the action for an implicit intent such as the usage-access
     * settings one.
     */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /**
     * Unlike performClick, this sends an ACTION_DOWN and an ACTION_UP at (1,1), one millisecond
     * apart, through dispatchTouchEvent, as a finger would. The view must already be measured and
     * laid out, as the drawer test does first.
     */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Welcome -> passcode creation on first launch, -> main screen later; a due splash waits. */
    @Test
    public void launchGoesToPasscodeCreationThenToMain() throws Exception {
        // First launch with no passcode: WelcomeActivity must start LockCreateActivity with the
        // "create.pin.code" action and finish itself.
        WelcomeActivity first = launch(WelcomeActivity.class, null);
        Intent create = shadowOf(first).getNextStartedActivity();
        assertEquals("create.pin.code", create.getAction());
        assertEquals(LockCreateActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(first.isFinishing());

        setPasscode(true);
        assertEquals(MainActivity.class.getName(), next(launch(WelcomeActivity.class, null)));

        // Once a splash is due, WelcomeActivity must start nothing by itself; only the eq click
        // moves on to MainActivity.
        dueSplash();
        WelcomeActivity splash = launch(WelcomeActivity.class, null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.findViewById(R.id.eq).performClick();
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    /**
     * PackageEntry's (boolean, String) constructor is private, so it is opened by reflection.
     * Every entry these tests build gets false, the package name and type 3.
     */
    static com.ali.babasecurity.privacyknight.packages.PackageEntry entry(String name) throws Exception {
        java.lang.reflect.Constructor<com.ali.babasecurity.privacyknight.packages.PackageEntry> c =
                com.ali.babasecurity.privacyknight.packages.PackageEntry.class.getDeclaredConstructor(boolean.class, String.class);
        c.setAccessible(true);
        com.ali.babasecurity.privacyknight.packages.PackageEntry e = c.newInstance(false, name);
        e.type = 3;
        return e;
    }

    /**
     * Sets the OPSTR_GET_USAGE_STATS mode for this process's uid and package. The tests switch
     * usage access off with MODE_IGNORED and on with MODE_ALLOWED this way.
     */
    static void setUsageAccess(int mode) {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    /** The recommend-lock list asks for usage access, then locks the preselected apps. */
    @Test
    public void recommendListLocksThePreselectedApps() throws Exception {
        setPasscode(true);
        // This is the loader singleton's own list, so clearing and refilling it changes what
        // RecommendLockAppListActivity shows. It is cleared again at the end so later tests do not
        // see these two entries.
        java.util.List<com.ali.babasecurity.privacyknight.packages.PackageEntry> apps =
                com.ali.babasecurity.privacyknight.app.newuser.NewUserDataLoader.InstanceHolder.instance.getApps();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(newPackage("com.example.bank"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(newPackage("com.example.photos"));
        com.ali.babasecurity.privacyknight.packages.PackageContainer.getInstance().reloadPackages();
        for (int i = 0; i < 30; i++) { // let the reload (and the loader's own refill) finish first
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        apps.clear();
        apps.add(entry("com.example.bank"));
        apps.add(entry("com.example.photos"));
        com.ali.babasecurity.privacyknight.app.newuser.RecommendLockAppListActivity list =
                launch(com.ali.babasecurity.privacyknight.app.newuser.RecommendLockAppListActivity.class, null);
        // With usage access ignored, the e7 click must only raise a dialog and lock nothing. After
        // access is allowed, the same click must lock both preselected packages and set
        // "pref.need_recommend" to false.
        setUsageAccess(android.app.AppOpsManager.MODE_IGNORED);
        list.findViewById(R.id.e7).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppLockManager.getInstance().isLocked("com.example.bank"));
        setUsageAccess(android.app.AppOpsManager.MODE_ALLOWED);
        list.findViewById(R.id.e7).performClick();
        assertTrue(AppLockManager.getInstance().isLocked("com.example.bank"));
        assertTrue(AppLockManager.getInstance().isLocked("com.example.photos"));
        assertFalse(PrefsUtils.getBoolean("pref.need_recommend", true));
        assertEquals(AppListActivity.class.getName(), next(list)); // start_from 2: on to the full list
        apps.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer items open their screens. */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        setPasscode(true);
        MainActivity main = launch(MainActivity.class, null);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.dl);
        // Measuring at 600 by 3000 and laying out gives the RecyclerView room to bind the rows.
        // Without this, findViewHolderForAdapterPosition would return null for positions 2, 4 and
        // 5.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 3000);
        // row n (1..8) sits at adapter position n; 2 settings, 3 intruders, 4 feedback
        tap(drawer.findViewHolderForAdapterPosition(2).itemView);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings row passes int prefType 1, the same value settingsSwitchIsStored launches
        // PreferenceSettingActivity with.
        assertEquals(1, settings.getIntExtra("prefType", 0));
        tap(drawer.findViewHolderForAdapterPosition(4).itemView);
        assertEquals(FeedbackActivity.class.getName(), next(main));
        tap(drawer.findViewHolderForAdapterPosition(5).itemView); // share: the guide the first time
        assertEquals(FeatureGuideActivity.class.getName(), next(main));
    }

    /** A deep link opens its screen through Router. */
    @Test
    public void deepLinkOpensItsScreen() throws Exception {
        setPasscode(true);
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("privacyknight://secretDoor/3"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        launch(MainActivity.class, link);
        // Started intents recorded on the application are discarded until one targets
        // PreferenceSettingActivity. If none does, routed ends null and the check fails. prefType
        // arrives as the String "3", matching the link's last path segment, unlike the int extra
        // the home shortcut sends.
        Intent routed;
        do {
            routed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (routed != null && !PreferenceSettingActivity.class.getName().equals(routed.getComponent().getClassName()));
        assertNotNull(routed);
        assertEquals("3", routed.getStringExtra("prefType"));
    }

    /** Home shortcuts open their screens. */
    @Test
    public void homeShortcutsOpenTheirScreens() throws Exception {
        setPasscode(true);
        MainActivity main = launch(MainActivity.class, null);
        // Each click is read back at once: mt must open SafeBoxDisplayActivity with mediaType 3,
        // n0 an intent with int prefType 3, and my PrivacyCleanActivity. The n3 and n6 labels are
        // then compared with their string resources.
        main.findViewById(R.id.mt).performClick();
        Intent photos = shadowOf(main).getNextStartedActivity();
        assertEquals(SafeBoxDisplayActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(3, photos.getIntExtra("mediaType", 0));
        main.findViewById(R.id.n0).performClick();
        Intent door = shadowOf(main).getNextStartedActivity();
        assertEquals(3, door.getIntExtra("prefType", 0));
        main.findViewById(R.id.my).performClick();
        assertEquals(PrivacyCleanActivity.class.getName(), next(main));
        assertEquals(main.getString(R.string.eg), ((android.widget.TextView) main.findViewById(R.id.n3)).getText().toString());
        assertEquals(main.getString(R.string.a2), ((android.widget.TextView) main.findViewById(R.id.n6)).getText().toString());
    }

    /** With locked apps and nothing pending, home shows the protected counts. */
    @Test
    public void homeShowsProtectedCounts() throws Exception {
        setPasscode(true);
        // Two packages are locked through the singleton before launch. The expected count is read
        // back from getLockedPackages rather than fixed at 2, so packages other tests left locked
        // do not break it. Both are unlocked at the end.
        AppLockManager.getInstance().lockPackage("com.example.one");
        AppLockManager.getInstance().lockPackage("com.example.two");
        MainActivity main = launch(MainActivity.class, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mg).getVisibility());
        assertEquals(String.valueOf(AppLockManager.getInstance().getLockedPackages().size()),
                ((android.widget.TextView) main.findViewById(R.id.mj)).getText().toString());
        AppLockManager.getInstance().unlockPackage("com.example.one");
        AppLockManager.getInstance().unlockPackage("com.example.two");
    }

    /** In the app list, toggling a row locks and unlocks the app. */
    @Test
    public void appListToggleLocksAndUnlocks() throws Exception {
        setPasscode(true);
        // With "pref.need_recommend" false, the section label follows lock state ("Locked", then
        // "Unlocked"). Setting it true at the end changes the same helper's answer to
        // "Recommended", so getSectionLabel reads the preference on each call.
        PrefsUtils.putBoolean("pref.need_recommend", false).commit();
        AppListActivity list = launch(AppListActivity.class, null);
        AppListFragment fragment = appListFragment(list);
        com.ali.babasecurity.privacyknight.app.adapter.AppListAdapter.SectionHelper sections =
                ((com.ali.babasecurity.privacyknight.app.adapter.AppListAdapter) ((RecyclerView) list.findViewById(R.id.fp)).getAdapter()).listState.sectionHelper;
        fragment.onPackageToggled(true, "com.example.mail", 1, 1, "Mail");
        assertTrue(AppLockManager.getInstance().isLocked("com.example.mail"));
        assertEquals("Locked", sections.getSectionLabel(entry("com.example.mail")));
        fragment.onPackageToggled(false, "com.example.mail", 1, 1, "Mail");
        assertFalse(AppLockManager.getInstance().isLocked("com.example.mail"));
        assertEquals("Unlocked", sections.getSectionLabel(entry("com.example.mail")));
        PrefsUtils.putBoolean("pref.need_recommend", true).commit(); // grouped by recommendation
        assertEquals("Recommended", sections.getSectionLabel(entry("com.example.mail")));
    }

    /** Settings switches are stored. */
    @Test
    public void settingsSwitchIsStored() throws Exception {
        setPasscode(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceSettingActivity.class).putExtra("prefType", 1);
        // UpgradeHelper's private upgradeInfo is replaced with an empty UpgradeInfo before the
        // screen opens, and ue must then be GONE.
        Field upgrade = com.ali.babasecurity.privacyknight.upgrade.UpgradeHelper.class.getDeclaredField("upgradeInfo");
        upgrade.setAccessible(true); // no update fetched yet
        upgrade.set(com.ali.babasecurity.privacyknight.upgrade.UpgradeHelper.getInstance(), new com.ali.babasecurity.privacyknight.upgrade.UpgradeInfo());
        PreferenceSettingActivity settings = launch(PreferenceSettingActivity.class, intent);
        assertEquals(View.GONE, settings.findViewById(R.id.ue).getVisibility());
        // Each tk click writes "pref.app_lock_enable" at once, first false, then true again. The
        // fz dialog must list two options; picking position 1 sets "lock_at_time" and shows entry
        // 1 of R.array.f in g1.
        settings.findViewById(R.id.tk).performClick();
        assertFalse(PrefsUtils.getBoolean("pref.app_lock_enable", true));
        settings.findViewById(R.id.tk).performClick();
        assertTrue(PrefsUtils.getBoolean("pref.app_lock_enable", false));
        settings.findViewById(R.id.fz).performClick(); // lock timing: "every time"
        android.widget.ListView options = ((android.support.v7.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, options.getCount());
        options.performItemClick(null, 1, 1);
        assertTrue(PrefsUtils.getBoolean("lock_at_time", false));
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.f)[1],
                ((android.widget.TextView) settings.findViewById(R.id.g1)).getText().toString());
    }

    /**
     * Lock way links to the default lock settings, the fake covers and, with no face, the face
     * guide, whose Download fetches the model zip from the README's server and unpacks it.
     */
    @Test
    public void lockWayOpensItsSettings() throws Exception {
        setPasscode(true);
        LockWayActivity way = launch(LockWayActivity.class, null);
        // ot, p8 and oy each start one screen. oy's intent carries feature 6, and that same intent
        // is reused to launch the guide below.
        way.findViewById(R.id.ot).performClick();
        assertEquals(DefaultLockSettingsActivity.class.getName(), next(way));
        way.findViewById(R.id.p8).performClick();
        assertEquals(ChooseFakeCoverActivity.class.getName(), next(way));
        way.findViewById(R.id.oy).performClick();
        Intent guide = shadowOf(way).getNextStartedActivity();
        assertEquals(6, guide.getIntExtra("feature", 0));

        // The downloader's private static instance is cleared so a new one is created for this
        // test. The connectivity shadow then reports a connected Wi-Fi network.
        Field instance = com.ali.babasecurity.privacyknight.download.FaceModelDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        launch(FeatureGuideActivity.class, guide).findViewById(R.id.j0).performClick();
        // Waits up to 300 rounds of 20 ms (about 6 s) for "pref_unzip_finished", draining the main
        // looper each round.
        for (int i = 0; i < 300 && !PrefsUtils.getBoolean("pref_unzip_finished", false); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // the flag is set as the unzip thread starts, so the file may still be on its way
        java.io.File mid = new java.io.File(PrefsUtils.getRawString("FACE_MODEL_FILE_PATH"), "Face.mid");
        for (int i = 0; i < 100 && !mid.isFile(); i++) {
            Thread.sleep(20);
        }
        assertTrue(mid.isFile());
    }

    /** A feature guide shows its page; the device-admin guide asks for activation. */
    @Test
    public void featureGuideShowsItsPage() throws Exception {
        setPasscode(true);
        // Feature 3 must show R.string.eh in ix. Relaunched with feature 4, the iz click must
        // request ACTION_ADD_DEVICE_ADMIN for a result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeatureGuideActivity.class).putExtra("feature", 3);
        FeatureGuideActivity guide = launch(FeatureGuideActivity.class, intent);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.eh),
                ((android.widget.TextView) guide.findViewById(R.id.ix)).getText().toString());
        intent.putExtra("feature", 4);
        guide = launch(FeatureGuideActivity.class, intent);
        guide.findViewById(R.id.iz).performClick();
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(guide).getNextStartedActivityForResult().intent.getAction());
    }

    /** The usage-access tip opens the system settings, then the guide 700 ms later. */
    @Test
    public void usageAccessTipOpensSettingsThenGuide() throws Exception {
        setPasscode(true);
        TipsActivity tips = launch(TipsActivity.class, null);
        // dp must open the usage-access settings and finish the tip at once. The delayed guide
        // start still fires once 700 ms of looper time pass; any class name ending in
        // GuideActivity is accepted.
        tips.findViewById(R.id.dp).performClick();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, next(tips));
        assertTrue(tips.isFinishing());
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        String guide = next(tips);
        assertTrue(guide, guide.endsWith("GuideActivity"));
    }

    /** Feedback with text is posted; an empty one is refused, an offline one fails and stays. */
    @Test
    public void feedbackIsPostedToTheServer() throws Exception {
        server.LocalServer local = server.LocalServer.startForTests();
        // The server's record of posts is cleared so the lookup below can only find this test's
        // post.
        local.clearPosted();
        setPasscode(true);
        FeedbackActivity feedback = launch(FeedbackActivity.class, null);
        com.ali.babasecurity.privacyknight.app.fragment.FeedbackFragment fragment = null;
        for (Fragment f : feedback.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.ali.babasecurity.privacyknight.app.fragment.FeedbackFragment) {
                fragment = (com.ali.babasecurity.privacyknight.app.fragment.FeedbackFragment) f;
            }
        }
        // The fragment's menu is inflated into a RoboMenu so the send item vk can be clicked
        // directly, without an action bar.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(feedback);
        fragment.inflateMenu(feedback.getMenuInflater(), menu);
        org.robolectric.fakes.RoboMenuItem send = (org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.vk);
        send.click(); // all empty: refused
        assertEquals("Please fill in the form", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.kb)).setText("It works well");
        ((EditText) feedback.findViewById(R.id.kc)).setText("Email");
        ((EditText) feedback.findViewById(R.id.kd)).setText("me@example.com");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) feedback.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored after the send attempted with no
        // active network.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        send.click(); // offline: fails, the form stays
        assertEquals("Sending failed, please try again", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        send.click();
        // Waits up to 50 rounds of 100 ms for the post, then up to 5 s more for the activity to
        // finish. The body may be form-encoded, so either spelling of the text is accepted.
        for (int i = 0; i < 50 && local.posted("/api/report/user_feedback.do").isEmpty(); i++) {
            Thread.sleep(100);
        }
        String body = local.posted("/api/report/user_feedback.do").get(0);
        assertTrue(body, body.contains("It+works+well") || body.contains("It works well"));
        for (int i = 0; i < 50 && !feedback.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(feedback.isFinishing());
        assertEquals("Sent, thank you", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The face-lock survey sends its reason and closes. */
    @Test
    public void faceLockSurveySendsAndCloses() throws Exception {
        setPasscode(true);
        com.ali.babasecurity.privacyknight.app.activity.dialog.DialogActivity survey =
                launch(com.ali.babasecurity.privacyknight.app.activity.dialog.DialogActivity.class, null);
        // The reason list must have one row per R.array.b entry. Typing a reason in n_ and
        // clicking nb must finish the dialog activity.
        RecyclerView reasons = (RecyclerView) survey.findViewById(R.id.di);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.b).length,
                reasons.getAdapter().getItemCount());
        ((EditText) survey.findViewById(R.id.n_)).setText("too slow");
        survey.findViewById(R.id.nb).performClick();
        assertTrue(survey.isFinishing());
    }

    /** About shows a red dot for a document with a new version; its rows open the server's pages. */
    @Test
    public void aboutShowsRedDotsFromCheckUpdateTable() throws Exception {
        setPasscode(true);
        // A help_center_version row with version 2 and update_show 0 is inserted before launch;
        // the screen must then show cm and hide cj.
        ContentValues values = new ContentValues();
        values.put("name", "help_center_version");
        values.put("version", 2);
        values.put("update_show", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CheckUpdateTable.getContentUri(), values);
        AboutUsActivity about = launch(AboutUsActivity.class, null);
        assertEquals(View.VISIBLE, about.findViewById(R.id.cm).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.cj).getVisibility());
        Intent page = null;
        // For each row, the WEBVIEW_URL of the started intent is fetched from the server and must
        // answer with UTF-8 HTML. The last intent then launches WebviewActivity, whose WebView
        // must load that exact URL.
        for (int row : new int[]{R.id.ch, R.id.ck, R.id.cn, R.id.cq}) { // each opens its page on the app's server
            about.findViewById(row).performClick();
            page = shadowOf(about).getNextStartedActivity();
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(page.getStringExtra("WEBVIEW_URL")).openConnection();
            assertEquals("text/html; charset=utf-8", c.getContentType());
        }
        WebviewActivity web = launch(WebviewActivity.class, page);
        assertEquals(page.getStringExtra("WEBVIEW_URL"), shadowOf((android.webkit.WebView) web.findViewById(R.id.nc)).getLastLoadedUrl());
    }

    /** The rating screen: "not now" is remembered; "rate" opens the store tips. */
    @Test
    public void ratingNotNowIsRememberedAndRateOpensStore() throws Exception {
        setPasscode(true);
        // Five-stars state 1 is passed to both launches. kn must store a positive "not now" time
        // and finish the screen. On a second launch, km followed by 2 s of looper time must set
        // "pref.has_jump_gp" and start FiveStarsTipsActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiveStarsActivity.class).putExtra("five_stars_state", 1);
        FiveStarsActivity rate = launch(FiveStarsActivity.class, intent);
        rate.findViewById(R.id.kn).performClick();
        assertTrue(PrefsUtils.getLong("pref.rate_5_stars_not_now_time") > 0);
        assertTrue(rate.isFinishing());

        rate = launch(FiveStarsActivity.class, intent);
        rate.findViewById(R.id.km).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(PrefsUtils.getBoolean("pref.has_jump_gp", false));
        assertEquals(FiveStarsTipsActivity.class.getName(), next(rate));
    }

    /** The new-install prompt asks for a passcode first, then locks and opens the app. */
    @Test
    public void newInstallPromptLocksTheApp() throws Exception {
        // The package is installed and the container reloaded so the prompt can find it. Without a
        // passcode, ta must start LockCreateActivity for a result. After setPasscode(true), the
        // same click on a fresh prompt must lock the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(newPackage("com.example.chat"));
        com.ali.babasecurity.privacyknight.packages.PackageContainer.getInstance().reloadPackages();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewInstallPackageActivity.class)
                .putExtra("extra.package_name", "com.example.chat");
        NewInstallPackageActivity prompt = launch(NewInstallPackageActivity.class, intent);
        prompt.findViewById(R.id.ta).performClick();
        Intent create = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(LockCreateActivity.class.getName(), create.getComponent().getClassName());

        setPasscode(true);
        prompt = launch(NewInstallPackageActivity.class, intent);
        prompt.findViewById(R.id.ta).performClick();
        assertTrue(AppLockManager.getInstance().isLocked("com.example.chat"));
    }

    /**
     * The package name is set on both PackageInfo and its ApplicationInfo, and nonLocalizedLabel
     * is "Chat". removedAppLosesItsCachedLabel reads that label back.
     */
    static android.content.pm.PackageInfo newPackage(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.name = name;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        return info;
    }

    /** Manage space restores the normal launcher alias. */
    @Test
    public void manageSpaceRestoresTheLauncherAlias() throws Exception {
        setPasscode(true);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName normal = new ComponentName(RuntimeEnvironment.getApplication(),
                "com.ali.babasecurity.privacyknight.app.activity.WelcomeActivity-Normal");
        // The -Normal alias is disabled first, so the test can see the dialog's f5 click enable it
        // again. The looper is idled so the work that click posts runs before the checks.
        pm.setComponentEnabledSetting(normal, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ManageSpaceActivity manage = launch(ManageSpaceActivity.class, null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.f5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(normal));
        assertTrue(manage.isFinishing());
    }

    /**
     * Returns the first AppListFragment attached to the activity's support fragment manager, or
     * null when none is attached.
     */
    private static AppListFragment appListFragment(AppListActivity list) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppListFragment) return (AppListFragment) f;
        }
        return null;
    }

    // ---- rules the tests above rest on

    /** Package changes: an added package is inserted, a changed one replaces its row. */
    @Test
    public void appListInsertsAddedAndReplacesChangedPackages() throws Exception {
        setPasscode(true);
        PrefsUtils.putBoolean("pref.need_recommend", false).commit();
        AppListActivity list = launch(AppListActivity.class, null);
        AppListFragment fragment = appListFragment(list);
        com.ali.babasecurity.privacyknight.app.adapter.AppListAdapter adapter =
                (com.ali.babasecurity.privacyknight.app.adapter.AppListAdapter) ((RecyclerView) list.findViewById(R.id.fp)).getAdapter();
        // onListLoaded sets one entry and onItemAdded at index 1 makes two. onItemChanged with a
        // new object for the same package must keep the size at 2 and put that exact object,
        // compared by reference, at index 1.
        fragment.onListLoaded(new java.util.ArrayList<>(java.util.Arrays.asList(entry("com.example.a"))));
        fragment.onItemAdded(entry("com.example.b"), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.listState.packages.size());
        com.ali.babasecurity.privacyknight.packages.PackageEntry changed = entry("com.example.b");
        fragment.onItemChanged(changed, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.listState.packages.size());
        assertTrue(adapter.listState.packages.get(1) == changed);
    }

    /** The official-version reply is stored even when the table holds a row the reply does not name. */
    @Test
    public void officialVersionsAreStoredPastAnUnknownRow() throws Exception {
        server.LocalServer.startForTests();
        setPasscode(true);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        // "old_document_version" is a row the server reply does not name. The poll then waits up
        // to 5 s for a "function_version" row written after MainActivity starts, and exactly one
        // must exist.
        values.put("name", "old_document_version");
        values.put("version", 1);
        values.put("update_show", 1);
        resolver.insert(CheckUpdateTable.getContentUri(), values);
        launch(MainActivity.class, null);
        int rows = 0;
        for (int i = 0; i < 50 && rows == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            android.database.Cursor c = resolver.query(CheckUpdateTable.getContentUri(), null, "name=?",
                    new String[]{"function_version"}, null);
            rows = c.getCount();
            c.close();
        }
        assertEquals(1, rows);
    }

    /** A start from outside that names the launcher as its source still meets the passcode. */
    @Test
    public void startFromLauncherExtraStillLocks() throws Exception {
        setPasscode(true);
        // Lock state 1 is set for this app's own package. Every started intent is drained and any
        // that targets LockCompareActivity counts, so the order of the other starts does not
        // matter.
        AppLockManager.getInstance().setLockState(RuntimeEnvironment.getApplication().getPackageName(), 1);
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("start_from", 1));
        boolean locked = false;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            locked |= i.getComponent() != null && LockCompareActivity.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(locked);
    }

    /** A splash that is due now and has not been shown. */
    private static void dueSplash() {
        // The five values are put without their own commits and written together by commitPending.
        // The start and end strings bracket the present, so the splash counts as due whenever the
        // test runs.
        PrefsUtils.putBoolean("pref.splash.displayed", false);
        PrefsUtils.putInt("pref.splash.time", 5);
        PrefsUtils.putString("pref.splash.url", "file:///nonexistent/splash.png");
        PrefsUtils.putString("pref.splash.start", "2000/01/01/01/00/00");
        PrefsUtils.putString("pref.splash.end", "2999/01/01/01/00/00");
        PrefsUtils.commitPending();
    }

    /** Back on a due splash leaves for good: its timer opens nothing afterwards. */
    @Test
    public void backOnTheSplashOpensNothingLater() throws Exception {
        setPasscode(true);
        dueSplash();
        org.robolectric.android.controller.ActivityController<WelcomeActivity> splash =
                Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Back is pressed, then the activity is taken through pause, stop and destroy before 10 s
        // of looper time pass; nothing may be started afterwards.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** A tip or guide screen handed extras it cannot read closes instead of crashing. */
    @Test
    public void tipAndGuideScreensCloseOnUnreadableExtras() {
        for (Class<? extends Activity> type : java.util.Arrays.asList(TipsActivity.class, NewTipsActivity.class,
                PermissionGuideActivity.class, Permission23GuideActivity.class)) {
            // The Bundle parcel is built by hand. The outer parcel holds the body's length and the
            // magic int, followed by the body bytes, which is the layout readBundle parses. Each
            // of the four screens gets these extras and must finish rather than throw.
            android.os.Parcel body = android.os.Parcel.obtain();
            body.writeInt(1); // one entry, "x", of a type code no reader knows
            body.writeString("x");
            body.writeInt(999);
            android.os.Parcel bundle = android.os.Parcel.obtain();
            bundle.writeInt(body.dataSize());
            bundle.writeInt(0x4C444E42); // a Bundle's magic number
            bundle.appendFrom(body, 0, body.dataSize());
            bundle.setDataPosition(0);
            Intent bad = new Intent(RuntimeEnvironment.getApplication(), type).replaceExtras(bundle.readBundle());
            assertTrue(type.getSimpleName(), Robolectric.buildActivity(type, bad).setup().get().isFinishing());
        }
    }

    /** A recommended app added while the recommendation is being chosen is locked with the rest. */
    @Test
    public void appListLocksARecommendedAppAddedWhileSelecting() throws Exception {
        // "pref.need_recommend" is left unset here, unlike the other app-list tests. b arrives
        // through onItemAdded after the list is loaded. usageAccessRequired is switched off on the
        // singleton before nb is clicked, and b must then be locked.
        setPasscode(true);
        AppListActivity list = launch(AppListActivity.class, null);
        AppListFragment fragment = appListFragment(list);
        fragment.onListLoaded(new java.util.ArrayList<>(java.util.Arrays.asList(entry("com.example.a"))));
        fragment.onItemAdded(entry("com.example.b"), 1);
        shadowOf(Looper.getMainLooper()).idle();
        AppLockManager.getInstance().usageAccessRequired = false;
        list.findViewById(R.id.nb).performClick();
        assertTrue(AppLockManager.getInstance().isLocked("com.example.b"));
    }

    /** The anti-uninstall switch turns off a device admin that was granted after the screen opened. */
    @Test
    public void antiInstallSwitchRemovesAnAdminGrantedMeanwhile() throws Exception {
        setPasscode(true);
        // prefType 2 opens the settings page that holds iu. The first iu click asks for
        // activation. The admin is then made active on the shadow DevicePolicyManager, and the
        // activity is paused and resumed before the second click, which must leave isAdminActive
        // false.
        org.robolectric.android.controller.ActivityController<PreferenceSettingActivity> controller = Robolectric.buildActivity(
                PreferenceSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreferenceSettingActivity.class).putExtra("prefType", 2)).setup();
        com.ali.babasecurity.privacyknight.manager.permission.DeviceAdminManager admin =
                com.ali.babasecurity.privacyknight.manager.permission.DeviceAdminManager.getInstance();
        controller.get().findViewById(R.id.iu).performClick(); // on: activation is asked for
        shadowOf(admin.devicePolicyManager).setActiveAdmin(admin.adminComponent);
        controller.pause().resume();
        controller.get().findViewById(R.id.iu).performClick(); // off
        assertFalse(admin.isAdminActive());
    }

    /** An uninstalled app no longer gets the label that was cached for it. */
    @Test
    public void removedAppLosesItsCachedLabel() throws Exception {
        com.ali.babasecurity.privacyknight.packages.PackageContainer container =
                com.ali.babasecurity.privacyknight.packages.PackageContainer.getInstance();
        // A listener with empty callbacks is added to the container before the install and removed
        // before the final check.
        com.ali.babasecurity.privacyknight.packages.PackageListener listener = new com.ali.babasecurity.privacyknight.packages.PackageListener() {
            public void onItemAdded(com.ali.babasecurity.privacyknight.packages.PackageEntry entry, int i) {
            }

            public void onItemChanged(com.ali.babasecurity.privacyknight.packages.PackageEntry entry, int i) {
            }

            public void onItemRemoved(com.ali.babasecurity.privacyknight.packages.PackageEntry entry, int i) {
            }

            public void onListLoaded(java.util.List<com.ali.babasecurity.privacyknight.packages.PackageEntry> list) {
            }
        };
        container.addPackageListener(listener, null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(newPackage("com.example.gone"));
        // The label must come back as "Chat", the nonLocalizedLabel that newPackage set.
        assertEquals("Chat", container.getLabelAndIcon("com.example.gone").first);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.gone");
        // sendHelperMessage is private, so it is called by reflection. After the call, getAppLabel
        // is polled for up to 50 rounds of 100 ms until it returns the empty string.
        java.lang.reflect.Method removed = container.getClass().getDeclaredMethod("sendHelperMessage", int.class, Object.class);
        removed.setAccessible(true);
        removed.invoke(container, 13, "com.example.gone"); // what PackageReceiver sends for PACKAGE_REMOVED
        for (int i = 0; i < 50 && !container.getAppLabel("com.example.gone").isEmpty(); i++) {
            Thread.sleep(100);
        }
        container.removePackageListener(listener);
        assertEquals("", container.getAppLabel("com.example.gone"));
    }
}
