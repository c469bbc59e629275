/*
 * Hosts one of four settings fragments, chosen by the prefType extra, and decides through
 * shouldCheckLock whether a lock check applies. The showLock flag comes from the intent, is
 * cleared when request 1003 returns and is set back to true in onStop.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.AntiInstallFragment;
import com.ali.babasecurity.privacyknight.app.fragment.AppLockSettingsFragment;
import com.ali.babasecurity.privacyknight.app.fragment.BaseFragment;
import com.ali.babasecurity.privacyknight.app.fragment.HiddenDoorFragment;
import com.ali.babasecurity.privacyknight.app.fragment.SettingsFragment;
import com.ali.babasecurity.util.IntentChecker;

public class PreferenceSettingActivity extends ActionBarActivity {

	private BaseFragment fragment;
	private int prefType = 1;
    private boolean showLock = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (!IntentChecker.isValid(intent)) {
			finish();
			return;
		}
		showLock = intent
				.getBooleanExtra("preference_setting_show_lock",
						true);

		FragmentManager manager = getSupportFragmentManager();

		// prefType may arrive as an int or as a string: the int extra is tried first, then the
		// string is parsed. A missing or non-numeric string makes parseInt throw, so the type
		// falls back to 1. Example: a string extra "3" gives 3 and HiddenDoorFragment.
		prefType = intent.getIntExtra("prefType", -1);
		if (prefType == -1) {
			try {
				prefType = Integer.parseInt(getIntent().getStringExtra(
						"prefType"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				prefType = 1;
			}
		}
		switch (prefType) {
		case 1:
			fragment = new SettingsFragment();
			break;
		case 2:
			fragment = new AntiInstallFragment();
			break;
		case 3:
			fragment = new HiddenDoorFragment();
            // On API 21 and above, the inherited footerView's elevation is set to zero, and only
            // for this fragment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                footerView.setElevation(0.0f);
            }
			break;
		case 4:
			fragment = new AppLockSettingsFragment();
			break;
		default:
			break;
		}

		FragmentTransaction t = manager.beginTransaction();
		t.replace(R.id.cx, fragment);
		t.commitAllowingStateLoss();

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from request 1003 clears showLock. shouldCheckLock returns that value unless a
        // valid intent overrides it, and onStop sets it back to true.
        if (requestCode == 1003) {
            showLock = false;
        }
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        if (IntentChecker.isValid(intent)) {
            showLock = intent.getBooleanExtra("preference_setting_show_lock", true);
        }
        return showLock;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!showLock) {
            showLock = true;
        }
    }
}
