/*
 * Builds the app's settings screen from stored preferences and singleton managers. onCreateView
 * inflates the layout and loads the lock-time labels, the app-lock flag and, when supported, the
 * notification monitor. onViewCreated then binds each row. A switch's change listener does the
 * persisting, and clicking a row flips its switch, unless a first-time guide flag sends the user
 * to a guide screen instead. The update row reads cached upgrade info and builds a reusable
 * upgrade dialog. onResume re-reads the values that other screens can change, so it depends on the
 * views bound in onViewCreated.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.AboutUsActivity;
import com.ali.babasecurity.privacyknight.app.activity.FeatureGuideActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockWayActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.PreferenceSettingActivity;
import com.ali.babasecurity.privacyknight.app.activity.SecurityQuestionActivity;
import com.ali.babasecurity.privacyknight.app.notilock.NotificationAppFilter;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.ali.babasecurity.privacyknight.manager.lock.notification.NotificationMonitorService;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeHelper;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeInfo;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.SecurityQuestionUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Also supplies the title, icon and menu hooks that BaseFragment asks for.
 */
public class SettingsFragment extends BaseFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private View rootView;
    private TextView lockWayText;
    private View securityQuestionView;
    private TextView securityQuestionText;
    private SwitchButton appLockSwitch;
    private SwitchButton intruderSwitch;
    /**
     * Labels for the lock-time dialog. Index 1 stands for "lock_at_time" being true and index 0
     * for false, so the array needs at least two entries.
     */
    String[] lockTimeOptions;
    /**
     * Current selection, shared between the row setup and the dialog callback that overwrites it.
     */
    int lockTimeOption;
    TextView lockTimeText;
    private View lockWayView;
    private SwitchButton callLockSwitch;
    private SwitchButton notificationLockSwitch;
    private SwitchButton hiddenDoorSwitch;
    /**
     * Only fetched when NotificationAppFilter.isSupported() and otherwise null; every use is
     * guarded by that check or a null test.
     */
    private NotificationMonitorService notificationService;
    private boolean hiddenDoorEnabled;
    private boolean appLockEnabled;

    /**
     * Created lazily on the first update click and reused afterwards; each click overwrites its
     * title, message, details, icon and buttons. upgradeDialog keeps the last dialog shown.
     */
    MessageDialog.AlertDialogBuilder upgradeDialogBuilder;
    MessageDialog upgradeDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dx, container, false);

        lockTimeOptions = getResources().getStringArray(R.array.f);

        appLockEnabled = PrefsUtils.getBoolean("pref.app_lock_enable", true);

        // The notification monitor is fetched only here, so onViewCreated and onResume rely on
        // onCreateView having run first.
        if (NotificationAppFilter.isSupported()) {
            notificationService = NotificationMonitorService.getInstance();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Hidden door
        final View hiddenDoor = view.findViewById(R.id.tz);
        hiddenDoorSwitch = (SwitchButton) view.findViewById(R.id.u2);
        // The listener ignores the new value and calls toggleHiddenDoor, so each switch change
        // flips the stored state once.
        hiddenDoorEnabled = HiddenDoorFragment.isHiddenDoorEnabled(getContext());
        hiddenDoorSwitch.setChecked(hiddenDoorEnabled);
        hiddenDoorSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean show) {
                HiddenDoorFragment.toggleHiddenDoor(getContext());
            }
        });
        hiddenDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "pref.hidden.door.firsttime" defaults to true. While it is true, a click opens
                // PreferenceSettingActivity with prefType 3 instead of toggling the switch.
                if (!PrefsUtils.getBoolean("pref.hidden.door.firsttime", true)) {
                    hiddenDoorSwitch.setCheckedAndNotify(!hiddenDoorSwitch.checked);
                } else {
                    Intent intent = new Intent(getActivity(), PreferenceSettingActivity.class);
                    intent.putExtra("prefType", 3);
                    startActivity(intent);
                }
            }
        });

        // App lock switcher
        View appLock = view.findViewById(R.id.tk);
        appLockSwitch = (SwitchButton) view.findViewById(R.id.tn);
        // Read again here because this method binds the switch, even though onCreateView already
        // loaded the same key.
        appLockEnabled = PrefsUtils.getBoolean("pref.app_lock_enable", true);
        appLockSwitch.setChecked(appLockEnabled);
        appLockSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean enabled) {
                // Both branches write the preference, call AppLockManager and show or hide the
                // dependent view R.id.to, so the three always change together.
                if (enabled) {
                    PrefsUtils.putBoolean("pref.app_lock_enable", true).apply();
                    AppLockManager.getInstance().enableAppLock();
                    view.findViewById(R.id.to).setVisibility(View.VISIBLE);
                } else {
                    PrefsUtils.putBoolean("pref.app_lock_enable", false).apply();
                    AppLockManager.getInstance().disableAppLock();
                    view.findViewById(R.id.to).setVisibility(View.GONE);
                }
            }
        });
        appLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping through setCheckedAndNotify leaves the preference write and manager
                // call to the change listener above.
                appLockSwitch.setCheckedAndNotify(!appLockSwitch.checked);
            }
        });
        // The dependent view starts hidden when app lock is off, matching the listener's GONE
        // branch.
        if (!appLockEnabled) {
            view.findViewById(R.id.to).setVisibility(View.GONE);
        }

        View lockAtTime = view.findViewById(R.id.fz);
        lockTimeText = (TextView) view.findViewById(R.id.g1);
        // Converts the boolean to an index: "lock_at_time" true gives 1 and the second label;
        // false or unset gives 0 and the first label.
        lockTimeOption = PrefsUtils.getBoolean("lock_at_time", false) ? 1 : 0;
        lockTimeText.setText(lockTimeOptions[lockTimeOption]);
        lockAtTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                AlertDialog.Builder adb = new AlertDialog.Builder(context);

                // The current index is preselected. Picking index 1 stores true and calls
                // enableLockEveryTime. Any other index stores false and tracks the off event, with
                // no call to AppLockManager. The bounds check only guards the label update.
                adb.setSingleChoiceItems(lockTimeOptions, lockTimeOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lockTimeOption = which;
                        if(lockTimeOption >= 0 && lockTimeOption < lockTimeOptions.length) {
                            lockTimeText.setText(lockTimeOptions[lockTimeOption]);
                        }
                        if (lockTimeOption == 1) {
                            PrefsUtils.putBoolean("lock_at_time", true).apply();
                            StatisticsFacade.trackEvent("turn_on_lock_every_time");
                            AppLockManager.getInstance().enableLockEveryTime();
                        } else {
                            PrefsUtils.putBoolean("lock_at_time", false).apply();
                            StatisticsFacade.trackEvent("turn_off_lock_every_time");
                        }
                        dialog.dismiss();
                    }
                });
                adb.setTitle(R.string.gi);
                AlertDialog ad = adb.create();
                // Cancelling or touching outside leaves lockTimeOption and the stored preference
                // unchanged.
                ad.setCanceledOnTouchOutside(true);
                ad.show();
            }
        });

        // take photos of intruder
        final View intruderView = view.findViewById(R.id.tq);
        intruderSwitch = (SwitchButton) view.findViewById(R.id.tt);
        // Without a front camera the row is hidden and no listeners are attached. Otherwise the
        // switch starts from "pref.intruder_detection", which defaults to true.
        if (CameraManager.getInstance().hasFrontCamera()) {
            intruderSwitch.setChecked(PrefsUtils.getBoolean("pref.intruder_detection", true));
            intruderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intruderSwitch.setCheckedAndNotify(!intruderSwitch.checked);
                    StatisticsFacade.trackEvent("click_toggle_intruder");
                }
            });
            intruderSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(boolean isChecked) {
                    PrefsUtils.putBoolean("pref.intruder_detection", isChecked).apply();
                }
            });
        } else {
            intruderView.setVisibility(View.GONE);
        }

        // lock way
        lockWayView = view.findViewById(R.id.tu);
        lockWayText = (TextView) view.findViewById(R.id.tx);
        // Shows the summary from getLockWaySummary; onResume refreshes it after LockWayActivity
        // returns.
        lockWayText.setText(getLockWaySummary());
        lockWayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LockWayActivity.class);
                startActivity(intent);
            }
        });

        // security question
        securityQuestionView = view.findViewById(R.id.q9);
        // The label picks one of two strings depending on whether a security question is stored.
        // It is set only here and not refreshed in onResume.
        boolean isSet = SecurityQuestionUtils.isSecurityQuestionSet();
        securityQuestionText = (TextView) rootView.findViewById(R.id.qa);
        if (isSet) {
            securityQuestionText.setText(R.string.kk);
        } else {
            securityQuestionText.setText(R.string.kj);
        }
        securityQuestionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SecurityQuestionActivity.class);
                intent.putExtra("securityQuestionCode", 1);
                intent.putExtra("securityQuestionPlace", 6);
                startActivity(intent);
                StatisticsFacade.trackEvent("click_security_question");
            }
        });

        // pop message
        View notificationView = view.findViewById(R.id.u3);
        notificationLockSwitch = (SwitchButton) view.findViewById(R.id.u6);
        if (NotificationAppFilter.isSupported()) {
            // Checked only when the service exists and its lockOff flag is false. The listener
            // stores the inverse, so turning the switch on calls setLockOff(false).
            notificationLockSwitch.setChecked(notificationService != null && !notificationService.lockOff);
                    notificationLockSwitch
                            .setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(boolean isChecked) {
                                    if (notificationService != null) {
                                        notificationService.setLockOff(!isChecked);
                                    }
                                }
                            });
            notificationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing while the switch is disabled. While "pref.noti_lock_show_guide"
                    // is still true (the default), it opens MainActivity.openNotificationLock
                    // instead of toggling.
                    if (notificationLockSwitch.isEnabled()) {
                        if (!PrefsUtils.getBoolean(
                                "pref.noti_lock_show_guide", true)) {
                            notificationLockSwitch.setCheckedAndNotify(!notificationLockSwitch.checked);
                        }
                        else {
                            MainActivity.openNotificationLock(getActivity());
                        }
                    }
                }
            });
        }

        else {
            notificationView.setVisibility(View.GONE);
        }

        // call detecting unlock
        final View callLockView = view.findViewById(R.id.u7);
        callLockSwitch = (SwitchButton) view.findViewById(R.id.u_);
        // Call lock defaults to off. The switch listener is the only place here that writes
        // "pref.call_lock".
        boolean callLockDef = PrefsUtils.getBoolean("pref.call_lock", false);
        callLockSwitch.setChecked(callLockDef);
        callLockSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                PrefsUtils.putBoolean("pref.call_lock", checked).apply();
            }
        });
        callLockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guide-first pattern as the hidden door: while the guide flag is true,
                // FeatureGuideActivity opens with feature 1 instead of the switch toggling.
                if (!PrefsUtils.getBoolean("pref.call_lock_show_guide", true)) {
                    callLockSwitch.setCheckedAndNotify(!callLockSwitch.checked);
                } else {
                    Intent intent = new Intent(getContext(), FeatureGuideActivity.class);
                    intent.putExtra("feature", 1);
                    startActivity(intent);
                }
            }
        });

        final View updateButton = view.findViewById(R.id.ua);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click event carries "upgrade_gp_channel" as "1" or "0" depending on
                // UpgradeHelper.isSpecialChannel().
                final HashMap<String, String> map = new HashMap<String, String>(2);
                UpgradeHelper.getInstance();
                if(UpgradeHelper.isSpecialChannel()) {
                    map.put("upgrade_gp_channel", "1");
                } else {
                    map.put("upgrade_gp_channel", "0");
                }
                StatisticsFacade.trackEvent("click_menu_upgrade", map);
                // Any exception while building or showing the dialog is logged and swallowed. If
                // isNetworkReady(true) returns false, nothing else happens after the click event.
                try {
                    final UpgradeHelper upgradeHelper = UpgradeHelper.getInstance();
                    if(upgradeHelper.isNetworkReady(true)) {
                        final UpgradeInfo upgradeInfo = upgradeHelper.getUpgradeInfo();
                        String curVersion = DeviceUtils.getAppVersionName(getActivity());
                        // A dialog appears only when cached info exists and compareVersion against
                        // the installed version name is positive; otherwise a toast is shown.
                        if(upgradeInfo != null && upgradeInfo.compareVersion(curVersion) > 0) {
                            final HashMap<String, String> params = new HashMap<String, String>(2);
                            UpgradeHelper.getInstance();
                            if(UpgradeHelper.isSpecialChannel()) {
                                params.put("upgrade_gp_channel", "1");
                            } else {
                                params.put("upgrade_gp_channel", "0");
                            }
                            if(upgradeDialogBuilder == null) {
                                upgradeDialogBuilder = new MessageDialog.AlertDialogBuilder(getActivity());
                            }
                            final String apkUrl = upgradeInfo.downloadUrl;
                            final String md5 = upgradeInfo.md5;
                            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
                            upgradeDialogBuilder.title = getResources().getString(R.string.nk);
                            upgradeDialogBuilder.message = upgradeInfo.description;
                            // Divides size by 1024 twice; for example 3670016 gives 3.5, which the
                            // "##0.0" pattern formats as "3.5" in the detail text.
                            float size = upgradeInfo.size / ((float)1024) / ((float)1024);
                            String detail = String.format(getResources().getString(R.string.nj),
                                    upgradeInfo.versionName, String.valueOf(decimalFormat.format(size)));
                            upgradeDialogBuilder.firstDetail = detail;
                            upgradeDialogBuilder.secondDetail = getResources().getString(R.string.nh);
                            upgradeDialogBuilder.icon = getResources().getDrawable(R.drawable.m6);
                            // Priority 1 makes the update mandatory: only the upgrade button is
                            // set and the builder is made non-cancelable. Any other priority also
                            // adds a button that just dismisses.
                            boolean mustUpgrade = upgradeInfo.priority == 1;
                            if(mustUpgrade) {
                                upgradeDialogBuilder.setPositiveButton(
                                        getResources().getString(R.string.ni),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface rDialog, int rWhich) {
                                                upgradeHelper.startUpgrade(getActivity(), apkUrl, md5, false);
                                                StatisticsFacade.trackEvent("click_dialog_upgrade", params);
                                            }
                                        });
                                upgradeDialogBuilder.cancelable = false;
                            } else {
                                upgradeDialogBuilder.setPositiveButton(
                                        getResources().getString(R.string.ni),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface rDialog, int rWhich) {
                                                upgradeHelper.startUpgrade(getActivity(), apkUrl, md5, false);
                                                StatisticsFacade.trackEvent("click_dialog_upgrade", params);
                                            }
                                        });
                                upgradeDialogBuilder.setNegativeButton(
                                        getResources().getString(R.string.nl),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface rDialog, int rWhich) {
                                                rDialog.dismiss();
                                            }
                                        });
                            }
                            final MessageDialog dialog = upgradeDialogBuilder.create();
                            // The message view may be null, so it is checked before left-aligning
                            // the text.
                            if(MessageDialog.getMessageView(dialog) != null) {
                                MessageDialog.getMessageView(dialog).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            }
                            dialog.show();
                            upgradeDialog = dialog;
                            StatisticsFacade.trackEvent("show_app_upgrade_dialog", params);
                        } else {
                            Toasts.showLongRes(getActivity(), R.string.nf);
                        }
                    }
                } catch(Exception e) {
                    LogUtil.error("processUpgradeDialog", e.getMessage());
                }
            }
        });

        View aboutUs = view.findViewById(R.id.uf);
        aboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AboutUsActivity.class);
                startActivity(intent);
                StatisticsFacade.trackEvent("click_about_us");
            }
        });

        // On view creation the installed version is shown, and R.id.ue is made visible when the
        // cached upgrade info is newer by the same compareVersion test as the update click.
        UpgradeInfo upgradeInfo = UpgradeHelper.getInstance().getUpgradeInfo();
        String curVersion = DeviceUtils.getAppVersionName(getActivity());
        TextView versionTxt = (TextView)view.findViewById(R.id.ud);
        versionTxt.setText(curVersion);
        boolean hasNew = (upgradeInfo != null && upgradeInfo.compareVersion(curVersion) > 0);
        if(hasNew) {
            view.findViewById(R.id.ue).setVisibility(View.VISIBLE);
        }
        // The superclass call comes last, after every row is bound.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The switches are checked in a fixed priority order: "pref.fingerprint.switch", then
     * "facelockSwitch", then "pref.fakecover.switch", with a fallback string when all are off. For
     * example, with both the fingerprint and face switches on, the fingerprint string wins.
     */
    private String getLockWaySummary() {
        boolean gesture = PrefsUtils.getBoolean(
                "pref.fingerprint.switch", false);

        boolean facelock = PrefsUtils.getBoolean(
                "facelockSwitch", false);

        boolean fakeCover = PrefsUtils.getBoolean("pref.fakecover.switch", false);

        if (gesture) {
            return getString(R.string.ek);
        } else if (facelock) {
            return getString(R.string.cl);
        } else if (fakeCover) {
            return getString(R.string.dz);
        } else {
            return getString(R.string.go);
        }
    }

    @Override
    public final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        return menu;
    }

    @Override
    public final Drawable getIcon() {
        return getActivity().getResources().getDrawable(
                R.drawable.j2);
    }

    @Override
    public final String getTitle() {
        return getString(R.string.l4);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Re-reads the call lock, notification lock, hidden door and lock-way values that other
     * screens can change. This uses the fields bound in onViewCreated, so it requires that method
     * to have run.
     */
    @Override
    public void onResume() {
        super.onResume();
        callLockSwitch.setChecked(PrefsUtils.getBoolean(
                "pref.call_lock", false));
        if (NotificationAppFilter.isSupported()) {
            notificationLockSwitch.setChecked(!(notificationService == null || notificationService
                    .lockOff));
        }

        hiddenDoorSwitch.setChecked(HiddenDoorFragment.isHiddenDoorEnabled(getContext()));

        lockWayText.setText(getLockWaySummary());
    }
}
