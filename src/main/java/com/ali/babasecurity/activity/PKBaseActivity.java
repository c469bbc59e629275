package com.ali.babasecurity.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: counts the started activities of the process and tells when the app
 * comes to the foreground (0 -> 1) or leaves it (1 -> 0). An activity recreated for a
 * configuration change does neither.
 */
public abstract class PKBaseActivity extends AppCompatActivity {

    private static int startedCount;
    private static boolean changingConfigurations;
    /** The application the count belongs to; a new application object starts from 0. */
    private static Object countedApplication;

    private void checkApplication() {
        if (countedApplication != getApplication()) {
            countedApplication = getApplication();
            startedCount = 0;
            changingConfigurations = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkApplication();
        if (startedCount++ == 0) {
            if (changingConfigurations) {
                changingConfigurations = false;
            } else {
                notifySelfForeground();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        checkApplication();
        if (startedCount > 0 && --startedCount == 0) {
            if (isChangingConfigurations()) {
                changingConfigurations = true;
            } else {
                notifySelfBackground();
            }
        }
    }

    /** The app came to the foreground. */
    public void notifySelfForeground() {
    }

    /** The app went to the background. */
    protected void notifySelfBackground() {
    }

    /** Whether this screen, started by the given intent, shows the app's lock when the app comes forward. */
    protected boolean shouldCheckLock(Intent intent) {
        return true;
    }
}
