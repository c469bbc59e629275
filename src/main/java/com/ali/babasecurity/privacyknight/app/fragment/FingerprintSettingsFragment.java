/*
 * Holds the fingerprint-lock switch, whose state lives in the "pref.fingerprint.switch"
 * preference. onViewCreated sets the switch from the preference and registers a listener that
 * writes the preference and sends a "click_settings_fingerprint_switch" event on each change.
 * onResume calls FingerprintSupport.hasUsableFingerprint each time the screen returns; when it is
 * false, the stored switch is forced off. A single FingerprintSetupDialogFragment, created lazily
 * and shared by the listener and onResume, is shown under the tag "fingerprint_fragment_dialog".
 * onResume needs switchButton, which onViewCreated assigns first.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.fingerprint.FingerprintSupport;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.HashMap;

public final class FingerprintSettingsFragment extends BaseFragment {

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        return null;
    }

    @Override
    protected final Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.ek);
    }

    private SwitchButton switchButton;
    /**
     * Created on first need and reused, so this fragment keeps at most one dialog instance across
     * the toggle path and onResume.
     */
    private FingerprintSetupDialogFragment fingerprintDialog;
    /**
     * Assigned near the end of onViewCreated, after the switch listener is registered; the
     * listener reads the field only when it runs, so by then it holds the callback.
     */
    private FingerprintSetupDialogFragment.OnDialogActionListener dialogCallback;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bw, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Defaults to false when the preference has never been written.
        boolean needCheck = PrefsUtils.getBoolean("pref.fingerprint.switch", false);

        switchButton = (SwitchButton) view.findViewById(R.id.iw);
        switchButton.setChecked(needCheck);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                HashMap<String, String> eventParams = new HashMap<String, String>(1);
                    // Every toggle, on or off, clears "pref.fingerprint.need.hint" before the
                    // branch runs.
                    PrefsUtils.putBoolean("pref.fingerprint.need.hint", false);
                    PrefsUtils.commitPending();

                    if (checked) {
                        // Example: the user turns the switch on with no usable fingerprint, so the
                        // preference becomes true and the setup dialog opens with dialogCallback.
                        // Cancelling it calls setCheckedAndNotify(false), which runs this listener
                        // again through the else branch and stores false.
                        if (FingerprintSupport.hasUsableFingerprint(getActivity())) {
                            // 已经设置并拥有可用的指纹
                            PrefsUtils.putBoolean("pref.fingerprint.switch", true);
                            PrefsUtils.commitPending();
                        } else {
                            // 没有设置或不可用
                            PrefsUtils.putBoolean("pref.fingerprint.switch", true);
                            PrefsUtils.commitPending();
                                if (fingerprintDialog == null) {
                                    LogUtil.debug("FingerprintSettingsFragment", "Creat setupFingerprintDialogFragment");
                                    fingerprintDialog = new FingerprintSetupDialogFragment();
                                }
                                // The dialog is shown only when no fragment carries the tag or the
                                // one found is not added, so a toggle and an onResume in quick
                                // succession don't stack two dialogs.
                                if (getFragmentManager().findFragmentByTag("fingerprint_fragment_dialog") == null
                                        || !getFragmentManager().findFragmentByTag("fingerprint_fragment_dialog").isAdded()) {
                                    fingerprintDialog.show(getFragmentManager(), "fingerprint_fragment_dialog");
                                    // The listener is attached after show() and only on this path,
                                    // so only a dialog opened by a toggle can turn the switch back
                                    // off on cancel.
                                    fingerprintDialog.listener = dialogCallback;
                                }
                        }
                        // The event reports "true" for any attempt to turn the switch on, whether
                        // or not a fingerprint was usable.
                        eventParams.put("toggle_on_fingerprint", "true");
                    } else {
                        eventParams.put("toggle_on_fingerprint", "false");
                        PrefsUtils.putBoolean("pref.fingerprint.switch", false);
                        PrefsUtils.commitPending();
                    }
                StatisticsFacade.trackEvent("click_settings_fingerprint_switch", eventParams);
            }
        });

        dialogCallback = new FingerprintSetupDialogFragment.OnDialogActionListener() {
            @Override
            public void onCancel() { // If you choose to cancel, then switch to close the state
                // Uses the notifying setter so the switch listener also stores false and logs the
                // change, not just the picture.
                switchButton.setCheckedAndNotify(false);
            }
        };

        // 设置整行点击切换状态
        view.findViewById(R.id.iu)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean newStatus = !switchButton.checked;
                        switchButton.setCheckedAndNotify(newStatus); // 除了图形变化，还需要处理相应的业务（比如更改设置状态，打点等等）
                    }
                });

    }

    @Override
    public final void onResume() {
        super.onResume();
        boolean needCheck = PrefsUtils.getBoolean("pref.fingerprint.switch", false);

        // If not set up fingerprints / can not be used
        if (!FingerprintSupport.hasUsableFingerprint(getActivity())) {
            PrefsUtils.putBoolean("pref.fingerprint.switch", false);
            PrefsUtils.commitPending();
            // Create a dialog
            if (fingerprintDialog == null) {
                LogUtil.debug("FingerprintSettingsFragment", "Creat setupFingerprintDialogFragment");
                fingerprintDialog = new FingerprintSetupDialogFragment();
            }
            // Display dialog
            if (getFragmentManager().findFragmentByTag("fingerprint_fragment_dialog") == null
                 || !getFragmentManager().findFragmentByTag("fingerprint_fragment_dialog").isAdded()) {
                fingerprintDialog.show(getFragmentManager(), "fingerprint_fragment_dialog");
                // The listener is cleared here, so cancelling a dialog opened on resume does not
                // call onCancel on this fragment.
                fingerprintDialog.listener = null;
            }
            needCheck = false;
        }
        // Uses setChecked, not the setCheckedAndNotify call the row click uses to run the
        // listener, so syncing the switch here writes no preference and sends no event.
        switchButton.setChecked(needCheck);
    }

}
