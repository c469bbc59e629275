/*
 * Shows either the safe box home fragment or, for a direct start, a FolderListFragment built from
 * intent extras. Returning from request 1003 raises a static needsRefresh flag, and the next lock
 * check reads that flag to skip the check once.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.FolderListFragment;
import com.ali.babasecurity.privacyknight.app.fragment.SafeBoxHomeFragment;

import pnf.this_.object.does.not.Exist;

public class SafeBoxDisplayActivity extends ActionBarActivity {
    /**
     * Separate from SafeBoxChooseFolderActivity.needsRefresh; this one is set in onActivityResult
     * and consumed in shouldCheckLock.
     */
    public static boolean needsRefresh = false;

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        Exist.reportStatus(Exist.checkEnvironment() ? 1 : 0);
        // One-shot bypass: after a 1003 result, the first call clears the flag and returns false
        // (no lock check), and later calls return true.
        if (needsRefresh) {
            needsRefresh = false;
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Exist.reportStatus(Exist.checkEnvironment() ? 1 : 0);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any result code counts, including cancellation, because resultCode is not checked.
            case 1003:
                needsRefresh = true;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Exist.reportStatus(Exist.checkEnvironment() ? 1 : 0);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean directStart = intent.getBooleanExtra("directStart", false);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        // Example: directStart true with no other extras gives startPosition 0, itemType 1 and a
        // null folderId on the fragment.
        if (directStart) {
            //start list fragment immediately
            int position = intent.getIntExtra("startPosition", 0);
            int itemType = intent.getIntExtra("itemType", 1);
            String rootDir = intent.getStringExtra("folderId");
            FolderListFragment fragment = new FolderListFragment();
            fragment.directStart = true;
            fragment.itemType = itemType;
            fragment.startPosition = position;
            fragment.folderId = rootDir;
            // Fields are set before replace and commit, so they are in place when the fragment is
            // attached.
            t.replace(R.id.ct, fragment);
        } else {
            SafeBoxHomeFragment home = new SafeBoxHomeFragment();
            t.replace(R.id.ct, home);
        }
        t.commitAllowingStateLoss();
    }
}
