/*
 * Handles a tap on an upgrade notification. It reads the download URL and MD5 extras and starts
 * the upgrade only when both are present, and it logs the click in every case. The activity
 * finishes only when startUpgrade reports that it started. This screen skips the lock check.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeHelper;

public class UpgradeNotifycationToastActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean started=false;
        Intent upgradeIntent=getIntent();
        if(upgradeIntent!=null){
            String downloadURL=upgradeIntent.getStringExtra("intent_key_download_url");
            String md5=upgradeIntent.getStringExtra("intent_key_download_md5");
            // Both extras must be non-null and non-empty. If either is missing or empty, started
            // stays false and no upgrade is attempted.
            if(downloadURL!=null&&downloadURL.length()>0&&md5!=null&&md5.length()>0) {
                started = UpgradeHelper.getInstance().startUpgrade(UpgradeNotifycationToastActivity.this, downloadURL,md5, true);
            }
        }

        StatisticsFacade.trackEvent("click_upgrade_notification");
        // If the upgrade did not start, the activity stays open.
        if(started){
            finish();
        }
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }
}
