/*
 * Routes a lock request to one lock screen and then closes itself. With the fake-cover pref on,
 * the stored cover index picks the screen: 0 and 2 map to their own covers, and any other value
 * goes to the glass cover, including -1 when none is stored. Otherwise the normal lock screen
 * opens. The locked package name from the extra is passed along unchanged.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public class LockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("intent_extra_key_lock_packagename");

        if (PrefsUtils.getBoolean("pref.fakecover.switch", false)) {
            int index = PrefsUtils.getIntOrMinusOne("pref.fakecover.switch_which");
            switch (index) {
                case 0:
                    startLockActivity(FakeCoverCrashActivity.class, packageName);
                    break ;
                case 2:
                    startLockActivity(FakeCoverBlowActivity.class, packageName);
                    break ;
                default:
                    startLockActivity(FakeCoverGlassActivity.class, packageName);
            }
        } else {
            startLockActivity(LockCompareActivity.class, packageName);
        }
        finish();
    }

    /**
     * Starts the target in a new task with the package extra; a start failure is only logged, and
     * onCreate still finishes.
     */
    private void startLockActivity(Class activityClass, String packageName) {
        try {
            Intent intent = new Intent(LockActivity.this, activityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("intent_extra_key_lock_packagename", packageName);
            LockActivity.this.startActivity(intent);
        } catch (Exception ex) {
            LogUtil.error("LockActivity", ex.getMessage());
        }
    }
}
