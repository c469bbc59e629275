/*
 * Picks a guide screen from the int extra "feature" (1 to 6, default 1) and places the matching
 * fragment in the R.id.cx container once the intent passes IntentChecker. onActivityResult handles
 * request 1003 by suppressing the lock check and, on success, opening the preference screen. It
 * handles request 110 by enabling face lock or offering a face-sample upload. showLock feeds
 * shouldCheckLock and is set back to true in onStop.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.AppRateFragment;
import com.ali.babasecurity.privacyknight.app.fragment.BaseFragment;
import com.ali.babasecurity.privacyknight.app.fragment.DeviceAdminGuideFragment;
import com.ali.babasecurity.privacyknight.app.fragment.FaceModelDownloadFragment;
import com.ali.babasecurity.privacyknight.app.fragment.FingerprintGuideFragment;
import com.ali.babasecurity.privacyknight.app.fragment.IncomingCallGuideFragment;
import com.ali.babasecurity.privacyknight.app.notilock.NotificationLockGuideFragment;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.util.NetworkUtils;
import com.yunos.faceunlock.FaceDataStore;

public class FeatureGuideActivity extends ActionBarActivity {
    private int feature = 1;
    private BaseFragment guideFragment;
    private boolean showLock = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent activityIntent = getIntent();
        // If IntentChecker rejects the intent, the activity finishes before any fragment is added,
        // and the return skips the rest of onCreate.
        if (!IntentChecker.isValid(activityIntent)) {
            finish();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        feature = activityIntent.getIntExtra("feature", 1);
        // Example: feature 4 selects DeviceAdminGuideFragment, and a missing extra means 1,
        // IncomingCallGuideFragment.
        switch (feature) {
            case 1:
                guideFragment = new IncomingCallGuideFragment();
                break;
            case 2:
                guideFragment = new NotificationLockGuideFragment();
                break;
            case 3:
                guideFragment = new FingerprintGuideFragment();
                break;
            case 4:
                guideFragment = new DeviceAdminGuideFragment();
                break;
            case 5:
                guideFragment = new AppRateFragment();
                break;
            case 6:
                guideFragment = new FaceModelDownloadFragment();
                break;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.cx, this.guideFragment);
        ft.commitAllowingStateLoss();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 1003 turns off the lock check, so shouldCheckLock returns false
        // until onStop restores it.
        if (requestCode == 1003) {
            showLock = false;
        }

        if (requestCode == 1003 && resultCode == RESULT_OK) {
            StatisticsFacade.trackEvent("enable_anti_install");
            Intent intent = new Intent(this, PreferenceSettingActivity.class);
            intent.putExtra("prefType", 2);
            // This is always false here, because every 1003 result cleared it above.
            intent.putExtra("preference_setting_show_lock", showLock);
            startActivity(intent);
            finish();
        }

        if (requestCode == 110 && resultCode == RESULT_OK) {
            PrefsUtils.putBoolean("facelockBlinkSwitch", false);
            PrefsUtils.putBoolean("facelockSwitch", true).apply();
            startActivity(new Intent(FeatureGuideActivity.this, FaceLockSettingsActivity.class));
        } else {
            // Any request other than 110 returns here. For 110 without RESULT_OK, the upload
            // dialog also needs the one-time pref (default true), Wi-Fi and no stored faces;
            // otherwise the method returns without finishing.
            if (requestCode != 110 || !PrefsUtils.getBoolean("pref.upload_face_one_time", true)
                    || !NetworkUtils.isWifiConnected(getApplicationContext())
                    || FaceDataStore.getInstance(getApplicationContext()).getFaceCount() > 0) {
                return;
            }

            // getInstance may return null, in which case no dialog is shown but the activity still
            // finishes.
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.showFaceUploadDialog();
                StatisticsFacade.trackEvent("show_face_sample_upload_dialog");
            }
        }

        // Only the two request-110 paths that get this far finish here; the 1003 success path
        // already called finish above.
        finish();
    }

    @Override
    protected final boolean shouldCheckLock(Intent activityIntent) {
        return showLock;
    }

    @Override
    protected void onStop() {
        // Restoring showLock on stop limits the skipped lock check to the return from request
        // 1003; the check applies again the next time the activity is shown.
        super.onStop();
        if (!showLock) {
            showLock = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
