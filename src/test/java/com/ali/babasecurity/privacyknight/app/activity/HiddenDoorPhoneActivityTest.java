/*
 * Robolectric tests for the dial-pad screen and the launcher switch behind it. Each test starts
 * from empty shared preferences with CALL_PHONE granted. It opens the activity through the shared
 * launch helper, with a flag saying whether the screen is setting a new code. Digits are typed by
 * clicking the views whose tag is the one-character digit. The cases are: toggling the launcher
 * alias pair, unlocking with the preset code, calling any other number, and saving a new code that
 * a later normal launch accepts.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragmentTest;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hidden door's dial pad. */
@RunWith(RobolectricTestRunner.class)
public class HiddenDoorPhoneActivityTest {

    /**
     * Runs before every test so a code saved by one test, as the last test does, cannot carry into
     * the next. It also grants CALL_PHONE, so the calling path in anotherNumberIsCalled can start
     * its call.
     */
    @Before
    public void clearPrefs() {
        PrefsUtils.getEditor().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * The "hidden_door_is_change_pwd" extra picks the mode: true opens the screen to set a new
     * code (the last test), false opens it for normal dialing. The activity comes back already
     * started by LockSetupFragmentTest.launch.
     */
    private HiddenDoorPhoneActivity open(boolean change) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HiddenDoorPhoneActivity.class)
                .putExtra("hidden_door_is_change_pwd", change);
        return LockSetupFragmentTest.launch(HiddenDoorPhoneActivity.class, intent);
    }

    /**
     * Each character of digits is matched to the view under the content root tagged with that same
     * character, and that view is handed to clickNum. findViewWithTag returns null for a character
     * no view is tagged with, so only keypad characters should be passed.
     */
    private static void dial(HiddenDoorPhoneActivity activity, String digits) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        for (char c : digits.toCharArray()) {
            activity.clickNum(root.findViewWithTag(String.valueOf(c)));
        }
    }

    /**
     * Starts from the default aliases. The first toggleHiddenDoor call must enable this activity's
     * "-Phone" alias and disable WelcomeActivity's "-Normal" alias. The second call must switch
     * both back, so after each call exactly one of the two is enabled.
     */
    @Test
    public void switchingTheDoorSwapsTheLauncherAliases() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageManager pm = app.getPackageManager();
        android.content.ComponentName phone = new android.content.ComponentName(app, HiddenDoorPhoneActivity.class.getName() + "-Phone");
        android.content.ComponentName normal = new android.content.ComponentName(app, WelcomeActivity.class.getName() + "-Normal");
        com.ali.babasecurity.privacyknight.app.fragment.HiddenDoorFragment.toggleHiddenDoor(app);
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(phone));
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(normal));
        com.ali.babasecurity.privacyknight.app.fragment.HiddenDoorFragment.toggleHiddenDoor(app);
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(phone));
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(normal));
    }

    /**
     * Preferences were just cleared, so no code is stored and "0000" must be accepted as the
     * preset one. Clicking r4 must then start MainActivity and finish the dial pad.
     */
    @Test
    public void defaultCodeOpensTheApp() {
        HiddenDoorPhoneActivity activity = open(false);
        dial(activity, "0000");
        activity.findViewById(R.id.r4).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Seven digits are typed and one deleteCallNum call removes the last, so 5551234 becomes
     * 555123. The r4 click must then start ACTION_CALL with "tel:" plus those six digits instead
     * of opening the app.
     */
    @Test
    public void anotherNumberIsCalled() {
        HiddenDoorPhoneActivity activity = open(false);
        dial(activity, "5551234");
        activity.deleteCallNum(activity.findViewById(R.id.r3));
        activity.findViewById(R.id.r4).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555123", call.getDataString());
    }

    /**
     * In change mode r4 is hidden and r3 keeps at most four digits: typing 12345 leaves "1234".
     * Clicking r5 must store that under "pref.hidden.door.passcode". A second screen opened in
     * normal mode then has to accept 1234 and start MainActivity.
     */
    @Test
    public void aNewFourDigitCodeIsSavedAndThenOpensTheApp() {
        HiddenDoorPhoneActivity activity = open(true);
        assertEquals(View.GONE, activity.findViewById(R.id.r4).getVisibility());
        dial(activity, "12345");
        assertEquals("1234", ((TextView) activity.findViewById(R.id.r3)).getText().toString());
        activity.findViewById(R.id.r5).performClick();
        assertEquals("1234", PrefsUtils.getString("pref.hidden.door.passcode"));

        HiddenDoorPhoneActivity door = open(false);
        dial(door, "1234");
        door.findViewById(R.id.r4).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(door).getNextStartedActivity().getComponent().getClassName());
    }
}
