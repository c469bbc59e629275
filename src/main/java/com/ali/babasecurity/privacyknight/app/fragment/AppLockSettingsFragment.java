/*
 * Shows a settings screen with an app-lock switch row and a lock-timing row. The switch starts
 * from the "pref.app_lock_enable" preference, which defaults to true. Toggling it writes that
 * preference, tells AppLockManager to enable or disable locking, and shows or hides the timing row
 * and its divider. The timing row opens a single-choice dialog over the string array loaded in
 * onCreateView. Choice 1 stores "lock_at_time" as true and any other choice stores false.
 * onCreateView must run before onViewCreated, because onViewCreated reads timeOptions.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public class AppLockSettingsFragment extends BaseFragment {

    private static final String TAG = AppLockSettingsFragment.class.getSimpleName();
    private View rootView;

    private View appLockItem;
    private View lockOptionsItem, lockOptionsDivider;

    TextView lockTimeText;
    /**
     * Index into timeOptions: 1 means lock every time and 0 means otherwise. It is kept across
     * dialog openings so each dialog pre-checks the last choice.
     */
    int selectedOption = 0;
    String[] timeOptions;
    private SwitchButton lockSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.aw, container, false);
        // onViewCreated indexes this array with 0 or 1, so the resource needs at least two
        // entries.
        timeOptions = getResources().getStringArray(R.array.f);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        appLockItem = view.findViewById(R.id.fw);

        lockSwitch = (SwitchButton) view.findViewById(R.id.fy);
        // A tap anywhere on the row flips the switch through setCheckedAndNotify, so it runs the
        // same listener as a direct tap on the switch.
        appLockItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isOn = lockSwitch.checked;
                lockSwitch.setCheckedAndNotify(!isOn);
            }
        });

        boolean isAppLockEnable = PrefsUtils.getBoolean("pref.app_lock_enable", true);
        // The saved state is applied before the listener is attached, so restoring it does not
        // rewrite the preference or call AppLockManager.
        lockSwitch.setChecked(isAppLockEnable);
        // The listener uses lockOptionsItem and lockOptionsDivider, which are assigned a few lines
        // below. It only runs on later user taps, after those fields are set.
        lockSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {

                // The order is preference, then AppLockManager, then visibility. The timing row is
                // shown only while locking is on.
                if (isChecked) {
                    PrefsUtils.putBoolean("pref.app_lock_enable", true).apply();
                    AppLockManager.getInstance().enableAppLock();

                    lockOptionsItem.setVisibility(View.VISIBLE);
                    lockOptionsDivider.setVisibility(View.VISIBLE);
                } else {
                    PrefsUtils.putBoolean("pref.app_lock_enable", false).apply();
                    AppLockManager.getInstance().disableAppLock();

                    lockOptionsItem.setVisibility(View.GONE);
                    lockOptionsDivider.setVisibility(View.GONE);
                }
            }
        });

        lockOptionsItem = view.findViewById(R.id.fz);

        lockTimeText = (TextView) view.findViewById(R.id.g1);
        lockOptionsDivider = view.findViewById(R.id.g2);

        // Initial visibility follows the same rule as the listener, so the screen matches the
        // stored switch state on entry.
        if (!isAppLockEnable) {
            lockOptionsItem.setVisibility(View.GONE);
            lockOptionsDivider.setVisibility(View.GONE);
        } else {
            lockOptionsItem.setVisibility(View.VISIBLE);
            lockOptionsDivider.setVisibility(View.VISIBLE);
        }

        boolean isLockAtAnyTime = PrefsUtils.getBoolean("lock_at_time", false);

        // Maps the stored boolean to a dialog index: true gives 1 and false gives 0.
        if (isLockAtAnyTime) {
            selectedOption = 1;
        } else {
            selectedOption = 0;
        }
        lockTimeText.setText(timeOptions[selectedOption]);

        lockOptionsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setSingleChoiceItems(timeOptions, selectedOption, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        selectedOption = item;
                        // The range check only guards the label update. The preference branch
                        // below still runs for any index, and anything other than 1 counts as off.
                        if (selectedOption >= 0 && selectedOption < timeOptions.length) {
                            lockTimeText.setText(timeOptions[selectedOption]);
                        }

                        if (selectedOption == 1) {
                            PrefsUtils.putBoolean("lock_at_time", true).apply();
                            StatisticsFacade.trackEvent("turn_on_lock_every_time");
                            // Only the "every time" choice calls AppLockManager. Turning it off
                            // just writes the preference and logs the event.
                            AppLockManager.getInstance().enableLockEveryTime();

                        } else {
                            PrefsUtils.putBoolean("lock_at_time", false).apply();
                            StatisticsFacade.trackEvent("turn_off_lock_every_time");
                        }

                        // Dismissing on the first tap applies the choice at once, so the dialog
                        // has no confirm button.
                        dialog.dismiss();
                    }
                });
                builder.setTitle(R.string.gi);
                AlertDialog alert = builder.create();
                // Tapping outside the dialog closes it without changing selectedOption or the
                // preference.
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
        // Returns the menu unchanged, so this screen adds no action-bar items to the menu that
        // BaseFragment has already cleared.
        return menu;
    }

    @Override
    public final Drawable getIcon() {
        // Needs an attached activity, because getActivity() is dereferenced.
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    public final String getTitle() {
        return getString(R.string.ae);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
