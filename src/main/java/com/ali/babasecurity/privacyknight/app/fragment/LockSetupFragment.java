/*
 * Runs a two-step flow that creates a new passcode, either a PIN (lockWay 1) or a pattern (any
 * other value), using fields shared with the base lock fragment. onResume picks the lock way from
 * the launching intent's action. The first entry is stored in firstPasscode, and the second is
 * compared with it in confirmInput. A match saves the passcode, records the device account, sets
 * result 257 and finishes; a mismatch or a too-short pattern shows an error and schedules a
 * runnable that goes back to the first step through resetInput. Analytics events are sent only
 * when isFirstSetup is true.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.view.PatternView;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment used to setup a new passcode.
 */
public class LockSetupFragment extends LockFragment {
    private static final String TAG = LockSetupFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.c3, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        patternView.setDrawables(
                R.drawable.dk,
                R.drawable.dm,
                R.drawable.dl,
                R.drawable.f7,
                R.color.gl);

        pinCodeView.setDrawables(
                R.drawable.dg,
                R.drawable.dj,
                R.drawable.dh,
                R.drawable.di,
                R.color.aq,
                R.color.gm);
    }

    @Override
    public void onResume() {
        // The lock way is set before super.onResume so the base resume logic already sees the
        // chosen mode. An action other than these two leaves lockWay as it was.
        final String action = getActivity().getIntent().getAction();
        if ("lock_way_pincode".equals(action)) {
            passcodeConfig.lockWay = 1;
        } else if ("lock_way_pattern".equals(action)) {
            passcodeConfig.lockWay = 2;
        }

        super.onResume();

        // This is a setup screen, so verification mode is cleared after the base resume, whatever
        // that resume set.
        passcodeConfig.verifyMode = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 saves the passcode, but the activity finishes for every result.
        if (resultCode == 2) {
            savePasscode();
        }
        getActivity().finish();
    }

    @Override
    protected final void updateLayout() {
        super.updateLayout();
        // INVISIBLE hides the keypad in pattern mode but keeps its layout space. resetInput then
        // runs, so every layout refresh starts again at the first entry.
        if (passcodeConfig.lockWay == 1) {
            keypadTable.setVisibility(View.VISIBLE);
        } else {
            keypadTable.setVisibility(View.INVISIBLE);
        }
        resetInput();
    }

    @Override
    public final void onPinCodeEntered(final String pinCode) {
        super.onPinCodeEntered(pinCode);
        // The first completed PIN is kept for confirmation. After that, confirmInput's result is
        // stored in firstInputDone, so a mismatch clears it and the next PIN is treated as a first
        // entry again.
        if (!firstInputDone) {
            onFirstInput();
            firstInputDone = true;
        } else {
            firstInputDone = confirmInput();
        }
    }

    @Override
    public final void onPatternEntered(final int patternSize) {
        // Patterns with fewer than 4 cells are rejected and never reach onFirstInput or
        // confirmInput. For example, 3 cells drawn at the first step show R.string.ij; at the
        // confirm step they show R.string.ih, and the reset runnable then restarts the flow.
        if (patternSize < 4) {
            if (awaitingFirstInput) {
                messageText.setText(R.string.ij);
            } else {
                messageText.setText(R.string.ih);
            }
            messageText.setTextColor(getResources().getColor(R.color.gl));
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            messageText.startAnimation(shakeAnimation);
            prepareResetRunnable();
            scheduleReset();
            // Only a short first pattern during initial setup is reported, with its size and the
            // screen size, for example "1080*1920".
            if (isFirstSetup && !firstInputDone) {
                DisplayMetrics dm = new DisplayMetrics();
                final FragmentActivity activity = getActivity();
                Map<String, String> args = new HashMap<>();
                args.put("wrong_pattern_size", String.valueOf(patternSize));
                // When the fragment is detached, the display metrics are skipped and the event
                // carries only the pattern size.
                if (activity != null) {
                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    args.put("wrong_pattern_display", dm.widthPixels + "*" + dm.heightPixels);
                }
                StatisticsFacade.trackEvent("first_wrong_pattern", args);
            }
        } else if (!firstInputDone) {
            onFirstInput();
            firstInputDone = true;
        } else {
            firstInputDone = confirmInput();
        }
    }

    /**
     * Returns to the first-entry state for the current lock way and discards any stored first
     * passcode. updateLayout, onClearInput and the reset runnable all call this.
     */
    private void resetInput() {
        awaitingFirstInput = true;
        firstInputDone = false;
        if (passcodeConfig.lockWay == 1) {
            updateIndicator(R.color.bl);
            resetPinCode();
            messageText.setText(R.string.iw);
            messageText.setTextColor(getResources().getColor(R.color.ai));
            subtitleText.setText(R.string.mv);
        } else {
            patternView.setInStealthMode(false);
            showPattern();
            messageText.setText(R.string.ij);
            messageText.setTextColor(getResources().getColor(R.color.ai));
            subtitleText.setText(R.string.mw);
        }
        firstPasscode = null;
    }

    /**
     * Stores the first entry as firstPasscode, clears the input widget and switches the prompt to
     * confirmation. awaitingFirstInput becomes false, so onClearInput from here on keeps the
     * stored value.
     */
    private void onFirstInput() {
        if (isFirstSetup) {
            StatisticsFacade.trackEvent("create_first_passcode");
        }
        awaitingFirstInput = false;
        if (passcodeConfig.lockWay == 1) {
            firstPasscode = pinCodeView.getPassword();
            updateIndicator(R.color.bl);
            resetPinCode();
            messageText.setText(R.string.ix);
            subtitleText.setText(R.string.jv);
        } else {
            firstPasscode = patternView.getPatternString();
            clearPatternInput();
            messageText.setText(R.string.ii);
            subtitleText.setText(R.string.ju);
        }
    }

    /**
     * Returns true only when the second entry equals a non-empty first entry. An empty
     * firstPasscode can never be confirmed, so nothing empty is saved.
     */
    private boolean confirmInput() {
        boolean r;
        final String input = passcodeConfig.lockWay == 1
                ? pinCodeView.getPassword() : patternView.getPatternString();
        r = !TextUtils.isEmpty(firstPasscode) && firstPasscode.equals(input);

        if (r) {
            // The account-detection event fires only if an account exists and this is the first
            // setup; the account itself is stored later by savePasscode.
            if (AppStoreUtils.getAccount() != null) {
                if (isFirstSetup) {
                    StatisticsFacade.trackEvent("detect_gmail");
                }
            }

            savePasscode();

            if (isFirstSetup) {
                StatisticsFacade.trackEvent("create_passcode_succeed");
            }
        } else {
            if (isFirstSetup) {
                StatisticsFacade.trackEvent("confirm_pwd_wrong");
            }
            // For a PIN, awaitingFirstInput is set at once, so a clear before the reset fires
            // restarts the flow. The pattern branch leaves it false until the runnable calls
            // resetInput.
            if (passcodeConfig.lockWay == 1) {
                awaitingFirstInput = true;
                resetPinCodeInput();
                messageText.setText(R.string.iv);
                messageText.setTextColor(getResources().getColor(R.color.gl));
                messageText.startAnimation(shakeAnimation);
                prepareResetRunnable();
                scheduleReset();
            } else {
                messageText.setText(R.string.ih);
                messageText.setTextColor(getResources().getColor(R.color.gl));
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                messageText.startAnimation(shakeAnimation);
                prepareResetRunnable();
                scheduleReset();
            }
        }
        return r;
    }

    @Override
    protected final void prepareResetRunnable() {
        // Overrides the base runnable so that, after an error, the screen restores the neutral
        // colour, clears the entered pattern or the indicator, and restarts at the first entry.
        resetRunnable = new Runnable() {
            @Override
            public final void run() {
                // If the fragment is no longer attached to an activity, the runnable does nothing,
                // because getResources needs an attached activity.
                if (getActivity() != null) {
                    messageText.setTextColor(getResources().getColor(R.color.ai));
                    if (passcodeConfig.lockWay == 1) {
                        updateIndicator(View.GONE);
                    } else {
                        patternView.clearPattern();
                    }
                    resetInput();
                }
            }
        };
    }

    /**
     * Saves the confirmed first entry under the current lock way. Any device account's name and
     * type are committed to preferences, and then result 257 is set before finishSetup.
     */
    private void savePasscode() {
        PasscodeState.savePasscode(passcodeConfig.lockWay, firstPasscode);
        final Account account = AppStoreUtils.getAccount();
        if (account != null) {
            PrefsUtils.putString("pref.account_name", account.name);
            PrefsUtils.putString("pref.account_type", account.type);
            PrefsUtils.commitPending();
        }
        if (isFirstSetup) {
            AppLockManager.getInstance().getLockedApps().size();
            if (passcodeConfig.lockWay == 1) {
                StatisticsFacade.trackEvent("create_pincode");
            } else {
                StatisticsFacade.trackEvent("create_pattern");
            }
        }
        // The result is set before finishSetup so it is already in place when the setup is
        // completed.
        getActivity().setResult(257);
        finishSetup();
    }

    @Override
    public final Menu onCreateMenu(final MenuInflater menuInflater, final Menu menu) {
        return menu;
    }

    @Override
    public final Drawable getNavigationIcon() {
        // During first setup there is no navigation icon, so the toolbar offers no back
        // navigation.
        return isFirstSetup ? null : getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    public final String getToolbarTitle() {
        // The title also depends on isFirstSetup: R.string.aa during first setup, R.string.kw
        // otherwise.
        return isFirstSetup ? getString(R.string.aa) : getString(R.string.kw);
    }

    /**
     * tab selects a cell in the keypad's first row. centerIcon 0, 1 or 2 maps to a drawable, and
     * any other value leaves that key unchanged because rid stays -1.
     */
    @Override
    public final void updateKeyIcon(int tab, int centerIcon) {
        int rid = -1;

        switch (centerIcon) {
            case 0:
                rid = R.drawable.c_;
                break;
            case 1:
                rid = R.drawable.cc;
                break;
            case 2:
                rid = R.drawable.ca;
                break;
            default:
                break;
        }
        if (rid != -1) {
            BitmapUtils.applyDrawable(((TableRow) keypadTable.getChildAt(0)).getChildAt(tab), getResources().getDrawable(rid));
        }
    }

    @Override
    public final void resetIndicator() {
        updateIndicator(R.color.bl);
    }

    /**
     * At the first step a clear restarts the whole flow. At the confirm step only the confirm
     * prompt is restored and firstPasscode is kept.
     */
    @Override
    public final void onClearInput() {
        super.onClearInput();
        if (awaitingFirstInput) {
            resetInput();
        } else {
            messageText.setText(R.string.ix);
        }
        updateIndicator(R.color.bl);
    }

    @Override
    public final void onInputStart() {
        super.onInputStart();
        messageText.setText(R.string.ig);
        messageText.setTextColor(getResources().getColor(R.color.ai));
    }
}
