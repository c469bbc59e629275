/*
 * Ties the lifecycle of the app's own screens to app locking, analytics and a reusable progress
 * dialog. On going to the background it sets its package's lock state to 1, clears the Glide, icon
 * and media caches, and calls the lock manager and service helpers. On coming back, a screen whose
 * shouldCheckLock answers true gets a lock screen when a passcode is set and the state is neither
 * 3 nor 4; the hidden-door alias and the fake-cover settings pick which one. Each foreground then
 * stores the current time, and for returning users it first reports the gap since the last stored
 * time.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.ali.babasecurity.activity.PKBaseActivity;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.service.AppListUpdateService;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.ServiceKeeper;
import com.ali.babasecurity.util.DeviceUtils;

import java.util.Calendar;
import java.util.HashMap;

public abstract class BaseActivity extends PKBaseActivity {

    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failing superclass onCreate is logged and the activity is finished instead of
        // crashing; subclass onCreate bodies still run after this returns.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            LogUtil.warn("BaseActivity", e.toString());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsFacade.trackResume(getClass().getName());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause tracking failures are only logged, so the rest of onPause still runs.
        try {
            StatisticsFacade.trackPause(getClass().getName());
        } catch (Exception e) {
            LogUtil.error("BaseActivity", e.getMessage());
        }
        LogUtil.info("BaseActivity", "onPause " + this.getClass().getSimpleName() + " " + this.hashCode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.info("BaseActivity", "onDestroy " + this.getClass().getSimpleName() + " " + this.hashCode());
    }

    @Override
    protected void notifySelfBackground() {
        super.notifySelfBackground();
        // State 1 is neither 3 nor 4, so the next notifySelfForeground on a lock-checked screen
        // shows a lock screen again.
        AppLockManager.getInstance().setLockState(getPackageName(), 1);
        // Cache clearing is wrapped so that a failure there does not stop the lock manager and
        // service calls below.
        try {
            Glide.with(this).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            Glide.get((Context) this).clearMemory();
            PackageContainer.getInstance().clearIconCache();
            MediaHider.getInstance().clearCache();
            System.gc();
            System.gc();
        } catch (Exception e) {
            LogUtil.error("BaseActivity", e.getMessage());
        }
        // The recommendation update starts only for lock-checked screens in an allowed region.
        if (shouldCheckLock(getIntent()) && DeviceUtils.isRegionAllowed(this)) {
            AppListUpdateService.start(this, "com.ali.babasecurity.privacyknight.ACTION_UPDATE_RECOMMEND");
        }
        AppLockManager.getInstance().onSelfBackground();
        ServiceKeeper.keepServiceAlive();
        PrivacyService.startServiceIfNeeded(this);
    }

    @Override
    public void notifySelfForeground() {
        super.notifySelfForeground();
        LogUtil.info("BaseActivity", "notifySelfForeground");
        // A lock screen is shown only when this screen opts in, a passcode exists and the
        // package's state is neither 4 nor 3. Setting 3 first means a repeated foreground call
        // starts no second lock screen until the state changes.
        if (shouldCheckLock(getIntent())) {
            if(this != null) {
                if (PasscodeState.isPasscodeSet()) {
                    String packageName = getPackageName();
                    int lockState = AppLockManager.getInstance().getLockState(packageName);
                    if(lockState != 4
                            && lockState != 3) {
                        AppLockManager.getInstance().setLockState(packageName, 3);
                        // the enabled phone alias means the hidden door disguise is active
                        int hiddenDoorState = getPackageManager().getComponentEnabledSetting(
                                new ComponentName(BaseActivity.this,
                                        "com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity-Phone"));
                        // True when the phone alias is disabled or left at its manifest default;
                        // any other setting, such as explicitly enabled, sends the user to the
                        // hidden-door phone screen.
                        boolean lockDisabled = hiddenDoorState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                || hiddenDoorState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;

                        // ManageSpaceActivity never goes to the hidden-door screen; it falls
                        // through to the lock compare or fake-cover choice instead.
                        if (!lockDisabled && !(this instanceof ManageSpaceActivity)) {
                            Intent intent = new Intent(this, HiddenDoorPhoneActivity.class);
                            intent.putExtra("hidden_door_is_change_pwd", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else if(!PrefsUtils.getBoolean("pref.fakecover.switch", false)){
                            LogUtil.error("BaseActivity", "start lock compare activity");
                            Intent intent = new Intent(this, LockCompareActivity.class);

                            intent.putExtra("intent_extra_key_lock_packagename", packageName);
                            startActivity(intent);
                            overridePendingTransition(R.anim.ao, R.anim.aq);
                        }else {
                            int fakePage = PrefsUtils.getIntOrMinusOne("pref.fakecover.switch_which");

                            // As in LockActivity: 0 crash, 2 blow, anything else (unset -1
                            // too) the glass cover.
                            if(fakePage == 0){
                                Intent intent = new Intent(this, FakeCoverCrashActivity.class);
                                intent.putExtra("intent_extra_key_lock_packagename", packageName);
                                startActivity(intent);
                            }else if(fakePage == 2) {
                                Intent intent = new Intent(this, FakeCoverBlowActivity.class);
                                intent.putExtra("intent_extra_key_lock_packagename", packageName);
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(this, FakeCoverGlassActivity.class);
                                intent.putExtra("intent_extra_key_lock_packagename", packageName);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        }
        // Runs whether or not a lock screen was started above.
        AppLockManager.getInstance().onSelfForeground();

        // The first foreground only marks the user as old; later foregrounds with a positive
        // stored last-use time report the elapsed time.
        boolean isOldUser = PrefsUtils.getBoolean("old_user", false);
        long nowMili = System.currentTimeMillis();
        if(!isOldUser) {
            PrefsUtils.putBoolean("old_user", true).apply();
        } else {
            long oldTimeMili = PrefsUtils.getLong("use_time_mili");
            if(oldTimeMili > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(oldTimeMili);
                int oldYear = cal.get(Calendar.YEAR);
                int oldMonth = cal.get(Calendar.MONTH);
                int oldDay = cal.get(Calendar.DAY_OF_MONTH);
                int oldHour = cal.get(Calendar.HOUR_OF_DAY);
                int oldMinute = cal.get(Calendar.MINUTE);

                cal.setTimeInMillis(nowMili);
                int nowYear = cal.get(Calendar.YEAR);
                int nowMonth = cal.get(Calendar.MONTH);
                int nowDay = cal.get(Calendar.DAY_OF_MONTH);
                int nowHour = cal.get(Calendar.HOUR_OF_DAY);
                int nowMinute = cal.get(Calendar.MINUTE);

                StringBuilder builder = new StringBuilder();
                int years = nowYear - oldYear;
                int months = nowMonth - oldMonth;
                int days = nowDay - oldDay;
                int hours = nowHour - oldHour;
                int minutes = nowMinute - oldMinute;
                // Fields are subtracted one by one with borrowing. Example: old day 28 22:50 in a
                // 30-day month, now day 3 01:10 of the next month. Minutes 10-50 = -40 become 20
                // with hours 1-22-1 = -22, which become 2. Days 3-28-1 = -26 become 4, and months
                // 1-1 = 0. The result is 0Year0Month4Day2Hour20Minute.
                if (minutes < 0) {
                    minutes += 60;
                    hours--;
                }
                if (hours < 0) {
                    hours += 24;
                    days--;
                }
                if (days < 0) {
                    // Resets the calendar to the old time so the borrow adds the number of days in
                    // the old time's month.
                    cal.setTimeInMillis(oldTimeMili);
                    days += cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    months--;
                }
                if (months < 0) {
                    months += 12;
                    years--;
                }
                // Numbers and units are joined without separators.
                builder.append(years).append("Year");
                builder.append(months).append("Month");
                builder.append(days).append("Day");
                builder.append(hours).append("Hour");
                builder.append(minutes).append("Minute");
                String result = builder.toString();

                HashMap<String, String> args = new HashMap<String, String>(1);
                args.put("time_gap", result);
                StatisticsFacade.trackEvent("old_user_enter_privacy_knight", args);
            }
        }
        // Stored on every foreground, including the first, so the next gap is measured from this
        // visit.
        PrefsUtils.putLong("use_time_mili", nowMili).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void showProgressDialog(String message, boolean canCancel) {
        try {
            // Created once and reused; later calls only update cancelability and message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this, R.style.ed);
            }
            progressDialog.setProgressStyle(R.style.e9);
            progressDialog.setCancelable(canCancel);
            // An empty or null message leaves any earlier message in place.
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
            // Not shown while finishing; any exception is printed and swallowed.
            if (!isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dismissProgressDialog() {
        try {
            // Dismisses only a showing dialog and keeps the instance for reuse by
            // showProgressDialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
