/*
 * Runs a two-step create-and-confirm flow for a new lock code, either a PIN (lockType 1) or a
 * pattern (lockType 2), with the type taken from the host intent's action in onResume.
 * saveFirstEntry keeps the first complete entry in lastPassword and sets pendingFlag. The next
 * entry goes to verifyConfirmation: on a match it calls completeSetup to save the code and finish;
 * on a mismatch it shows a shaking error and builds clearMessageTask, which returns the flow to
 * its first step through getErrorTimes. allowModeSwitch is cleared once a first entry is kept and
 * set again when the flow goes back to the first step. isEnabled gates every analytics event.
 */
package com.ali.babasecurity.privacyknight.app.codecreater;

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

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.LockFragment;
import com.ali.babasecurity.privacyknight.app.view.PatternView;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Convert2Diamond")
public class LockSetupFragment extends LockFragment {

    private static final String TAG = LockSetupFragment.class.getSimpleName();

    private PinDotsView pinView;
    private BubbleAnimator patternDemo;
    /** The first entry, kept until the second one is compared with it. */
    String lastPassword;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.c4, container, false);
		return fragmentView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bind Pattern view with styles.
        this.patternView.setStyle(R.drawable.dd, R.drawable.df,
                R.drawable.de, R.color.d6, R.color.gl);
        passwordView.setStyle(R.drawable.dx, R.drawable.e3,
                R.drawable.ls, R.drawable.dy, R.color.gm, R.color.gm);

        View pinDotsRoot = fragmentView.findViewById(R.id.lc);
        View patternRoot = fragmentView.findViewById(R.id.ld);
        pinView = new PinDotsView(pinDotsRoot);
        patternDemo = new BubbleAnimator(patternRoot);

        // The callback picks which demo to show: the dots demo for a PIN, otherwise the bubble
        // demo. After 500 ms it cancels any set still running before restarting the demo, so two
        // runs never overlap on the same views.
        codeCreatorCallback = new OnInputFinished() {
            @Override
            public void onFinished() {
                if (LockSetupFragment.this.lockSettings.lockType == 1) {
                    LockSetupFragment.this.pinView.setShown(true);
                    LockSetupFragment.this.patternDemo.setRootVisible(false);
                    LockSetupFragment.this.fragmentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PinDotsView pinDots = LockSetupFragment.this.pinView;
                            if (pinDots.animatorSet != null) {
                                pinDots.animatorSet.cancel();
                            }
                            LockSetupFragment.this.pinView.runDotAnimation();
                        }
                    }, 500L);
                } else {
                    LockSetupFragment.this.pinView.setShown(false);
                    LockSetupFragment.this.patternDemo.setRootVisible(true);
                    LockSetupFragment.this.fragmentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BubbleAnimator bubbleAnimator = LockSetupFragment.this.patternDemo;
                            if (bubbleAnimator.animatorSet != null) {
                                bubbleAnimator.animatorSet.cancel();
                            }
                            LockSetupFragment.this.patternDemo.toggleAnimation();
                        }
                    }, 500L);
                }
            }
        };
    }

    @Override
    public void onResume() {
        // The action "lock_way_pincode" selects a PIN and "lock_way_pattern" selects a pattern;
        // any other action leaves the type unchanged. The type is set before super.onResume, so
        // work done there already sees it.
        String action = getActivity().getIntent().getAction();
        if ("lock_way_pincode".equals(action)) {
            lockSettings.lockType = 1;
        } else if ("lock_way_pattern".equals(action)) {
            lockSettings.lockType = 2;
        }
        super.onResume();
        // needsCheck is cleared only after super.onResume has run.
        lockSettings.needsCheck = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 2 completes setup with whatever lastPassword holds at that moment. The
        // host activity is finished on every result.
        if (resultCode == 2) {
            completeSetup();
        }
        getActivity().finish();
    }

    @Override
    protected final void updateLockView() {
        super.updateLockView();
        // INVISIBLE rather than GONE keeps the dot table's space in the layout in pattern mode.
        // getErrorTimes then puts the flow back at the first entry.
        if (lockSettings.lockType == 1) {
            dotTable.setVisibility(View.VISIBLE);
        } else {
            dotTable.setVisibility(View.INVISIBLE);
        }

        getErrorTimes();
    }

    @Override
    public final void onPasswordUpdated(String input) {
        super.onPasswordUpdated(input);
        // 用户没有输入第一次
        if (!pendingFlag) {
            saveFirstEntry();
            pendingFlag = true;
        } else { // 第一次输入完，判断第二次输入
            pendingFlag = verifyConfirmation();
        }
    }

    @Override
    public final void onPatternCellAdded(int patternSize) {
        // Patterns of fewer than four cells are rejected before they reach either step. For
        // example, a 3-cell pattern shows an error, marks the pattern wrong and shakes the
        // message. The text shown depends on allowModeSwitch, that is, on whether a first entry is
        // kept.
        if (patternSize < 4) {
            if (allowModeSwitch) {
                messageView.setText(R.string.ij);
            } else {
                messageView.setText(R.string.ih);
            }
            messageView.setTextColor(getResources().getColor(R.color.gl));
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            messageView.startAnimation(shakeAnimation);
            onLockCompleted();
            bindAnimationListener();

            // The event is sent only for a short first entry. On a 1080x1920 display the
            // parameters are wrong_pattern_size "3" and wrong_pattern_display "1080*1920". The
            // display size is left out when the fragment has no activity.
            if (isEnabled && !pendingFlag) {
                DisplayMetrics dm = new DisplayMetrics();
                FragmentActivity activity = getActivity();
                Map<String, String> params = new HashMap<String, String>();
                params.put("wrong_pattern_size", String.valueOf(patternSize));
                if (activity != null) {
                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    params.put("wrong_pattern_display", dm.widthPixels + "*" + dm.heightPixels);
                }
                StatisticsFacade.trackEvent("first_wrong_pattern", params);
            }
        } else {
            // A pattern of four or more cells takes the same two-step path as onPasswordUpdated.
            if (!pendingFlag) {
                saveFirstEntry();
                pendingFlag = true;
            } else {
                pendingFlag = verifyConfirmation();
            }
        }
    }

    @Override
    protected final void onLockCompleted() {
        // This only builds the reset task and does not run it. When the task runs it skips
        // everything if the fragment has no activity. Otherwise it restores the normal text
        // colour, clears the PIN view or the pattern, and resets to the first step.
        clearMessageTask = new Runnable() {
            @Override
            public void run() {
                if (LockSetupFragment.this.getActivity() != null) {
                    LockSetupFragment.this.messageView.setTextColor(LockSetupFragment.this.
                            getResources().getColor(R.color.d6));
                    if (LockSetupFragment.this.lockSettings.lockType == 1) {
                        LockSetupFragment.this.resetPasswordView(View.GONE);
                    } else {
                        LockSetupFragment.this.patternView.clearPattern();
                    }
                    LockSetupFragment.this.getErrorTimes();
                }
            }
        };
    }

    /**
     * 重置为第一次输入的状态
     */
    private void getErrorTimes() {
        // Returns the flow to the first entry for the current type. It resets both flags, clears
        // the input, shows the first-entry prompt and button text, and drops any kept first entry.
        allowModeSwitch = true;
        pendingFlag = false;
        if (lockSettings.lockType == 1) {
            resetPasswordView(R.color.d6);
            trimPassword();
            messageView.setText(R.string.iw);
            messageView.setTextColor(getResources().getColor(R.color.d6));
            actionButton.setText(R.string.mv);

        } else {
            patternView.setInStealthMode(false);
            startPatternReset();
            messageView.setText(R.string.ij);
            messageView.setTextColor(getResources().getColor(R.color.d6));
            actionButton.setText(R.string.mw);
        }

        lastPassword = null;
    }

    /**
     * 第一次输入，保存
     */
    private void saveFirstEntry() {
        // From here on allowModeSwitch is false, so a cancel keeps the first entry (see
        // onLockCancelled). The input is cleared, and the prompt changes to ask for the same code
        // again.
        if (isEnabled) {
            StatisticsFacade.trackEvent("create_first_passcode");
        }

        allowModeSwitch = false;
        if (lockSettings.lockType == 1) {
            lastPassword = passwordView.getPassword();
            resetPasswordView(R.color.d6);
            trimPassword();
            messageView.setText(R.string.ix);
            actionButton.setText(R.string.jv);
        } else {
            lastPassword = patternView.getPatternString();
            resetPattern();
            messageView.setText(R.string.ii);
            actionButton.setText(R.string.ju);
        }

    }

    /**
     * 第二次输入完成，匹配第一次的输入
     *
     * @return 第二次输入是否和第一次符合
     */
    private boolean verifyConfirmation() {
        String instantPassword;
        if (lockSettings.lockType == 1) {
            instantPassword = passwordView.getPassword();
        } else {
            instantPassword = patternView.getPatternString();
        }

        boolean isConfirmed = false;
        // A null or empty first entry never matches. Example: a first entry of "1234" followed by
        // "1243" fails, and "1234" again succeeds.
        if (!TextUtils.isEmpty(lastPassword) && lastPassword.equals(instantPassword)) {
            isConfirmed = true;
        }
        if (isConfirmed) {
            // detect_gmail is sent only when a Google account exists, and before completeSetup
            // runs.
            if (AppStoreUtils.getGoogleAccount() != null) {
                if (isEnabled) {
                    StatisticsFacade.trackEvent("detect_gmail");
                }
            }

            completeSetup();
            if (isEnabled) {
                StatisticsFacade.trackEvent("create_passcode_succeed");
            }
        } else {
            if (isEnabled) {
                StatisticsFacade.trackEvent("confirm_pwd_wrong");
            }
            // On a mismatch the PIN path drops the first entry at once and sets allowModeSwitch
            // again. The pattern path keeps lastPassword until the reset task calls getErrorTimes.
            // Both paths end with the shake and the queued reset.
            if (lockSettings.lockType == 1) {
                allowModeSwitch = true;
                clearPasswordEntry();
                messageView.setText(R.string.iv);
                messageView.setTextColor(getResources().getColor(R.color.gl));
                messageView.startAnimation(shakeAnimation);
                onLockCompleted();
                bindAnimationListener();
            } else {
                messageView.setText(R.string.ih);
                messageView.setTextColor(getResources().getColor(R.color.gl));
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                messageView.startAnimation(shakeAnimation);
                onLockCompleted();
                bindAnimationListener();
            }
        }
        return isConfirmed;

    }

    /**
     * Drops the first PIN entry after a second entry that does not match it, and shows the four
     * dots in the error colour until the reset task restores the first-entry state.
     */
    private void clearPasswordEntry() {
        lastPassword = null;
        setDefaultDotColor();
    }

    /**
     * 写入本地，并跳转到主界面
     */
    private void completeSetup() {
        // On the confirmation path lastPassword equals the second entry. When called from
        // onActivityResult, it is whatever is held at that moment.
        PasscodeState.savePasscode(lockSettings.lockType, lastPassword);

        // The Google account's name and type are stored only when an account exists, then
        // committed through commitPending.
        final Account account = AppStoreUtils.getGoogleAccount();
        if (account != null) {
            PrefsUtils.putString("pref.account_name", account.name);
            PrefsUtils.putString("pref.account_type", account.type);
            PrefsUtils.commitPending();
        }

        if (isEnabled) {
            AppLockManager.getInstance()
                    .getLockedPackages().size();
            if (lockSettings.lockType == 1) {
                StatisticsFacade.trackEvent("create_pincode");
            } else {
                StatisticsFacade.trackEvent("create_pattern");
            }
        }

        // Result code 257 is set only here, after the code has been saved. finishUnlock then ends
        // the flow.
        getActivity().setResult(257);
        finishUnlock();

    }

    @Override
    public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
        // Adds no items; the menu is returned unchanged.
        return menu;
    }

    @Override
    public final Drawable getIcon() {
        // No icon while isEnabled is set; otherwise a fixed drawable.
        return isEnabled ? null : getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    public final String getTitle() {
        // The title string is also chosen by isEnabled.
        return isEnabled ? getString(R.string.aa) : getString(R.string.kw);
    }

    @Override
    public final void onPatternProgress(int cellIndex, int state) {
        int resId;
        // States 0, 1 and 2 each map to their own drawable. Any other state gives -1 and leaves
        // the cell untouched. cellIndex picks a child of the first TableRow in dotTable, so it
        // must lie within that row.
        switch (state) {
            case 0:
                resId = R.drawable.cb;
                break;
            case 1:
                resId = R.drawable.cd;
                break;
            case 2:
                resId = R.drawable.ca;
                break;
            default:
                resId = -1;
                break;
        }
        if (resId != -1) {
            ViewGroup child = (TableRow) dotTable.getChildAt(0);
            BitmapUtils.setViewBackground(
                    child.getChildAt(cellIndex),
                    getResources().getDrawable(resId));
        }
    }

    @Override
    public final void onPatternStarted() {
        // Starting a pattern resets the PIN view to the normal colour.
        resetPasswordView(R.color.d6);
    }

    @Override
    public final void onLockCancelled() {
        super.onLockCancelled();
        // Before a first entry is kept, the whole flow resets. After that, only the prompt goes
        // back to the confirm text for the current type, and lastPassword is kept.
        if (allowModeSwitch) {
            getErrorTimes();
        } else {
            messageView.setText(lockSettings.lockType == 1 ? R.string.ix : R.string.ii);
        }
        resetPasswordView(R.color.d6);
    }

    @Override
    public final void onLockReset() {
        super.onLockReset();
        // A reset shows its own prompt in the normal colour.
        messageView.setText(R.string.ig);
        messageView.setTextColor(getResources().getColor(R.color.d6));
    }

    /**
     * onViewCreated implements this to start the demo for the current lock type.
     */
    public interface OnInputFinished {
        void onFinished();
    }
}
