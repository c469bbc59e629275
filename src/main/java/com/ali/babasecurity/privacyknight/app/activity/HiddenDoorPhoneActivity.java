/*
 * Presents a dial pad that doubles as a secret entry point. Digits typed on the keypad build a
 * number in passcodeView, and pressing dial either opens MainActivity, when the number equals the
 * stored passcode, or places a real phone call. The passcode is reloaded from preferences in
 * onResume and falls back to "0000" when it is blank. Intent extras switch the screen into tip or
 * change mode, which shows a save button, hides the dial button and caps input at four digits;
 * saving writes the typed code back to preferences.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.IntentChecker;

public class HiddenDoorPhoneActivity extends BaseActivity {

    /**
     * Holds the number being typed: clickNum appends to it, deleteCallNum trims it, and in change
     * mode its text becomes the new passcode.
     */
    TextView passcodeView;
    /**
     * Set from the hidden_door_is_change_pwd extra in onResume; like tipPwdMode, it caps input at
     * four digits and stops back presses from calling exitLockedApp.
     */
    boolean changePwdMode = false;
    /**
     * Set from the hidden_door_is_tip_pwd extra; when true, the stored passcode is also shown on
     * screen in R.id.r2.
     */
    boolean tipPwdMode = false;

    /**
     * Replaced in onResume by the stored value, which may be null or blank; the dial listener and
     * the tip display both fall back to "0000" in that case.
     */
    String passcode = "0000";

    // Entering the stored passcode opens the app; any other number is dialed.
    View.OnClickListener dialClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            String number = String.valueOf(HiddenDoorPhoneActivity.this.passcodeView.getText());
            // An empty entry does nothing, so neither the secret-door check nor a call is
            // attempted.
            if (number.length() > 0) {
                if (HiddenDoorPhoneActivity.this.passcode == null || HiddenDoorPhoneActivity.this.passcode.trim().length() == 0) {
                    HiddenDoorPhoneActivity.this.passcode = "0000";
                }
                if (HiddenDoorPhoneActivity.this.passcode.equals(number)) {
                    StatisticsFacade.trackEvent("open_secret_door");
                    Intent intent = new Intent(HiddenDoorPhoneActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    HiddenDoorPhoneActivity.this.startActivity(intent);
                    // Finishing here drops the dial pad, so going back from MainActivity does not
                    // return to it.
                    HiddenDoorPhoneActivity.this.finish();
                    return;
                }
                try {
                    StatisticsFacade.trackEvent("normal_dial");
                    // Without CALL_PHONE the call is deferred to onRequestPermissionsResult, which
                    // reads the number from passcodeView again rather than from this local.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(HiddenDoorPhoneActivity.this, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                        // Request code 100 is the value onRequestPermissionsResult matches; the
                        // screen stays open while the user answers.
                        ActivityCompat.requestPermissions(HiddenDoorPhoneActivity.this, new String[]{"android.permission.CALL_PHONE"}, 100);
                        return;
                    }
                    HiddenDoorPhoneActivity.this.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + number)));
                    HiddenDoorPhoneActivity.this.finish();
                } catch (ActivityNotFoundException e) {
                    LogUtil.error("HiddenDoorPhoneActivity", e.getMessage());
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }
        setContentView(R.layout.dc);
        this.passcodeView = (TextView) findViewById(R.id.r3);
        findViewById(R.id.r4).setOnClickListener(this.dialClickListener);
        StatisticsFacade.trackEvent("show_secret_door_page");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a code saved in change mode takes effect the next time; the
        // typed number is cleared at the same time.
        this.passcode = PrefsUtils.getString("pref.hidden.door.passcode");
        if (this.passcodeView != null) {
            this.passcodeView.setText("");
        }
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // The extras are read again on every resume from the launching intent, so the mode
                // follows whatever intent started this activity.
                this.tipPwdMode = intent.getBooleanExtra("hidden_door_is_tip_pwd", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.tipPwdMode) {
                TextView tipView = (TextView) findViewById(R.id.r1);
                if (tipView != null) {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setTextColor(getResources().getColor(R.color.eb));
                    String tipText = getResources().getString(R.string.ch);
                    // Example: with no stored passcode, the tip shows "0000", which is the same
                    // value the dial listener accepts.
                    if (this.passcode == null || this.passcode.trim().length() == 0) {
                        this.passcode = "0000";
                    }
                    tipView.setText(tipText);
                    TextView storedPasscodeView = (TextView) findViewById(R.id.r2);
                    if (storedPasscodeView != null) {
                        storedPasscodeView.setTextColor(getResources().getColor(R.color.eb));
                        storedPasscodeView.setVisibility(View.VISIBLE);
                        storedPasscodeView.setText(this.passcode);
                    }
                }
            }
            try {
                this.changePwdMode = intent.getBooleanExtra("hidden_door_is_change_pwd", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Either mode replaces dialing with saving: R.id.r1 is shown, the save button appears
            // and the dial button R.id.r4 is hidden.
            if (this.tipPwdMode || this.changePwdMode) {
                findViewById(R.id.r1).setVisibility(View.VISIBLE);
                View saveButton = findViewById(R.id.r5);
                if (saveButton != null) {
                    saveButton.setVisibility(View.VISIBLE);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (HiddenDoorPhoneActivity.this.passcodeView != null) {
                                String newPasscode = String.valueOf(HiddenDoorPhoneActivity.this.passcodeView.getText());
                                // Only exactly four characters are saved; for example, "123" shows
                                // a toast and keeps the screen open, since clickNum already stops
                                // input at four in these modes.
                                if (newPasscode == null || newPasscode.length() != 4) {
                                    Toasts.showLong(HiddenDoorPhoneActivity.this, HiddenDoorPhoneActivity.this.getResources().getString(R.string.fa));
                                    return;
                                }
                                StatisticsFacade.trackEvent("change_secret_passcode_succeed");
                                // The new code is committed before finish, so the next onResume
                                // that loads the passcode sees it.
                                PrefsUtils.putEncryptedString("pref.hidden.door.passcode", newPasscode).commit();
                                HiddenDoorPhoneActivity.this.finish();
                            }
                        }
                    });
                }
                findViewById(R.id.r4).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (100 != requestCode) {
            return;
        }
        // The permission is checked again instead of reading grantResults; if it was denied,
        // nothing happens and the screen stays open.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + this.passcodeView.getText())));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In tip or change mode, back only closes this screen; in normal dial mode it also calls
        // IntentChecker.exitLockedApp.
        if (!this.tipPwdMode && !this.changePwdMode) {
            IntentChecker.exitLockedApp(this);
        }
    }

    /**
     * Removes the last character of passcodeView, so "1234" becomes "123"; an empty entry stays
     * empty.
     */
    public void deleteCallNum(View view) {
        if (this.passcodeView != null && view != null) {
            String number = String.valueOf(this.passcodeView.getText());
            StringBuffer stringBuffer = new StringBuffer(number);
            int length = stringBuffer.length();
            if (length >= number.length() && length != 0) {
                stringBuffer.deleteCharAt(number.length() - 1);
            }
            this.passcodeView.setText(stringBuffer.toString());
        }
    }

    public void clickNum(View view) {
        if (this.passcodeView != null && view != null) {
            // The appended digit comes from the pressed key's tag.
            String digit = String.valueOf(view.getTag());
            String number = String.valueOf(this.passcodeView.getText());
            // While setting or showing the passcode, input is limited to four digits.
            if ((!this.tipPwdMode && !this.changePwdMode) || number.length() < 4) {
                this.passcodeView.setText(number + digit);
            }
        }
    }
}
