/*
 * Shows one on/off switch tied to whether the app is an active device administrator, plus a menu
 * entry that opens a feature guide. The admin status is read into adminActive when the view is
 * created and again on every resume, and the switch is set from it. Tapping the row flips the
 * switch and notifies the listener. The listener asks for activation or removes the admin only
 * when the new state differs from adminActive, then records an enable or disable analytics event.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FeatureGuideActivity;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.manager.permission.DeviceAdminManager;

public class AntiInstallFragment extends BaseFragment {

    private static final String TAG = AntiInstallFragment.class.getSimpleName();
    private DeviceAdminManager adminManager;
    private boolean adminActive;
    private SwitchButton antiInstallSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dj, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        adminManager = DeviceAdminManager.getInstance();
        // Sampled when the view is created and again on every resume. The listener compares the
        // new switch state against this flag to decide whether any action is needed.
        adminActive = adminManager.isAdminActive();

        view.findViewById(R.id.iu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is assigned a few lines below, but this code runs only on a tap after
                // onViewCreated has returned, so the field is set by then. The new state is the
                // inverse of the switch's current checked field.
                final boolean positive = !antiInstallSwitch.checked;
                antiInstallSwitch.setCheckedAndNotify(positive);
            }
        });

        antiInstallSwitch = (SwitchButton) view.findViewById(R.id.iw);
        antiInstallSwitch.setChecked(adminActive);
        antiInstallSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean on) {
                // Turning the switch on only asks for activation. adminActive stays false here and
                // is refreshed in onResume when the user comes back.
                if (on && !adminActive) {
                    adminManager.requestAdminActivation(getActivity());
                } else if (!on && adminActive) {
                    // A failure to remove the admin is only logged. adminActive is cleared either
                    // way, so a later toggle off will not try to remove it again.
                    try {
                        adminManager.devicePolicyManager.removeActiveAdmin(adminManager.adminComponent);
                    } catch (Exception e) {
                        LogUtil.error("UninstallManager", e.toString());
                    }
                    adminActive = false;
                } else {
                    // state unchanged, nothing to track
                    return;
                }

                // Example: after a removal, on is false, so the event sent is
                // disable_anti_install.
                final String event = !on ? "disable_anti_install" : "enable_anti_install";
                StatisticsFacade.trackEvent(event);
            }
        });
    }

    @Override
    protected Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.j4);
    }

    @Override
    protected Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(R.menu.g, menu);
        final MenuItem item = menu.findItem(R.id.vx);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final Intent intent = new Intent(getActivity(), FeatureGuideActivity.class);
                intent.putExtra("feature", 4);
                getActivity().startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
        return menu;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status is read again because it can change while this screen is paused, for example
        // after the activation request. The switch then shows the current state.
        adminActive = adminManager.isAdminActive();
        antiInstallSwitch.setChecked(adminActive);
    }
}
