/*
 * Opens SecurityQuestionFragment for question code 1 or 3 taken from the intent, and finishes for
 * any other code. It logs an event when launched from the notification bar. The
 * usage_access_need_show1 preference is set to false when launched with the notification action
 * and set back to true in onDestroy.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.fragment.SecurityQuestionFragment;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;

public class SecurityQuestionActivity extends ActionBarActivity {

    private final static String tag = SecurityQuestionActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (!IntentChecker.isValid(intent)) {
			finish();
			return;
		}
		boolean fromNotifyBar = false;
		// Reading extras is wrapped, so any exception leaves the false or -1 defaults in place.
		try {
			fromNotifyBar = intent.getBooleanExtra("from_notify_bar", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fromNotifyBar) {
			StatisticsFacade.trackEvent("send_security_question_notification");
		}
		if ("android.intent.action.from.Notifcation".equals(intent.getAction())) {
			PrefsUtils.putBoolean("usage_access_need_show1", false).apply();
		}

		int securityQuestionCode = -1;
		int securityQuestionPlace = -1;

        try {
			securityQuestionCode = intent.getIntExtra(
					"securityQuestionCode", -1);
			securityQuestionPlace = intent.getIntExtra(
					"securityQuestionPlace", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SecurityQuestionFragment fragment;
		// Only codes 1 and 3 open the fragment. A missing code stays -1 and, like any other value,
		// is logged and ends the activity. The place value is passed through unchecked, -1
		// included.
		switch (securityQuestionCode) {
		case 1:
			fragment = new SecurityQuestionFragment(
					1, securityQuestionPlace);
			break;
		case 3:
			fragment = new SecurityQuestionFragment(
					3, securityQuestionPlace);
			break;
		default:
            LogUtil.error(tag, "unknow SECURITY_QUESTION_CODE: " + securityQuestionCode);
			finish();
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(fragmentContainer.getId(), fragment, "reset")
				.commitAllowingStateLoss();
	}

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // A lock check applies by default. It is skipped only for a valid intent whose LOCK_PAGE
        // is false and whose code is 3. Example: code 3 with LOCK_PAGE true gives true, code 1
        // gives true, and an invalid intent gives true.
        boolean result = true;
        if (IntentChecker.isValid(intent)) {
            boolean lockPage = false;
            try {
                lockPage = intent.getBooleanExtra("LOCK_PAGE", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!lockPage) {
                int securityQuestionCode = -1;
                try {
                    securityQuestionCode = intent.getIntExtra("securityQuestionCode", -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (securityQuestionCode == 3) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrefsUtils.putBoolean("usage_access_need_show1", true).apply();
    }
}
