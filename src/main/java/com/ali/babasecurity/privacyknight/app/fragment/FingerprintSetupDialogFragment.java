/*
 * Shows a non-cancelable prompt that sends the user to the system fingerprint settings, and closes
 * itself once a fingerprint is enrolled. onCreate fixes the dialog's behaviour and onCreateView
 * wires two buttons. Cancel notifies the optional listener, while Settings tries several system
 * screens in turn and notifies the listener only if none opens. onStart checks enrollment each
 * time the dialog becomes visible, so returning from Settings with a fingerprint added dismisses
 * it. The listener field is shared by both buttons and is cleared on detach.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.fingerprint.FingerprintSupport;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.Toasts;

import java.util.HashMap;

public final class FingerprintSetupDialogFragment extends AppCompatDialogFragment {

    /**
     * Callback for the host: fired by the Cancel button, and by the Settings button only when no
     * settings screen could be launched.
     */
    interface OnDialogActionListener {
        void onCancel();
    }

    /**
     * Optional and set from outside this class; every call site null-checks it, and onDetach
     * resets it to null.
     */
    OnDialogActionListener listener;

    /**
     * Hide title and make cancelable false
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the listener field across configuration changes; with
        // cancelable false, back presses and outside taps do not close the dialog, so only the
        // buttons or onStart dismiss it.
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, including the return from the Settings screen; dismissing does not
        // return early, so the show event is tracked in both cases.
        if (FingerprintSupport.hasEnrolledFingerprints(getActivity())) {
            dismiss();
            LogUtil.debug("SetupFingerprintDialogFragment", "already enroll fingerprint dismiss dialog");
        }
        StatisticsFacade.trackEvent("show_add_fingerprint_dialog");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bx, container, false);
        TextView cancel = (TextView) view.findViewById(R.id.kg);
        TextView settings = (TextView) view.findViewById(R.id.kh);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before the analytics event and the dismiss.
                if (null != listener) {
                    listener.onCancel();
                }
                HashMap<String, String> map = new HashMap<String, String>(1);
                map.put("dialog_button_name", "Cancel");
                StatisticsFacade.trackEvent("click_fingerprint_settings_dialog_button", map);
                FingerprintSetupDialogFragment.this.dismiss();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three settings components are tried in order: the fingerprint page, then the
                // main Settings activity, then GridSettings. Any exception from startActivity,
                // such as the class missing on that device, falls through to the next one. Only
                // when all three fail is a toast shown and the listener told to cancel.
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.setClassName("com.android.settings", "com.android.settings.fingerprint.FingerprintSettings");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    startActivity(intent);
                } catch (Exception e) {
                    try
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClassName("com.android.settings", "com.android.settings.Settings");
                        startActivity(intent);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        try
                        {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClassName("com.android.settings", "com.android.settings.GridSettings");
                            startActivity(intent);
                        }  catch (Exception e3) {
                            e3.printStackTrace();
                            Toasts.showLongRes(getActivity(), R.string.x);
                            if (null != listener) {
                                listener.onCancel();
                            }
                        }
                    }
                }
                // This runs whichever branch was taken, so the click is always logged as "Setting"
                // and the dialog always closes, even after the failure toast.
                HashMap<String, String> map = new HashMap<String, String>(1);
                map.put("dialog_button_name", "Setting");
                StatisticsFacade.trackEvent("click_fingerprint_settings_dialog_button", map);
                FingerprintSetupDialogFragment.this.dismiss();
            }
        });
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();

    }

    @Override
    public final void onDetach() {
        // The reference is dropped before super.onDetach so no callback can reach a detached host.
        listener = null;
        super.onDetach();
        LogUtil.debug("SetupFingerprintDialogFragment", "setupFingerprintDialogFragment detached");
    }
}
