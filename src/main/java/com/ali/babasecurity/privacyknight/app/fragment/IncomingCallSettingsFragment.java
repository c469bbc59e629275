/*
 * Holds the incoming-call lock switch, stored in "pref.call_lock". Each change writes the
 * preference and sends a "click_incoming_call_settings_switch" event with "open_action" or
 * "close_action". A menu item opens FeatureGuideActivity, and tapping the whole row toggles the
 * switch through the same listener. onResume does not read the preference again, so the switch
 * takes its stored state only when the view is created.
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

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FeatureGuideActivity;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.HashMap;

public final class IncomingCallSettingsFragment extends BaseFragment {

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        // Inflates R.menu.g into the menu BaseFragment passes in, wires item R.id.vx, and returns
        // that same menu. The two guide screens and the fingerprint settings screen return null
        // instead.
        menuInflater.inflate(R.menu.g, menu);
        menu.findItem(R.id.vx)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Intent intent = new Intent(getActivity(), FeatureGuideActivity.class);
                        intent.putExtra("feature", 1);
                        getActivity().startActivity(intent);
                        // Returning true marks the click as handled by this listener.
                        return true;
                    }
                });
        return menu;
    }

    @Override
    protected final Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.as);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c_, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Defaults to false when the call lock has never been stored.
        boolean needCheck = PrefsUtils.getBoolean("pref.call_lock", false);

        // The switch is a final local rather than a field, so the anonymous row listener below can
        // capture it.
        final SwitchButton switchButton = (SwitchButton) view.findViewById(R.id.iw);
        switchButton.setChecked(needCheck);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                HashMap<String, String> eventParams = new HashMap<String, String>(1);
                // This screen saves through apply() on the value returned by putBoolean, not
                // through commitPending() as the fingerprint screens do.
                PrefsUtils.putBoolean("pref.call_lock", checked).apply();
                // The event's "description" parameter records the new state, so one event name
                // covers both directions.
                if (checked) {
                    eventParams.put("description", "open_action");
                } else {
                    eventParams.put("description", "close_action");
                }
                StatisticsFacade.trackEvent("click_incoming_call_settings_switch", eventParams);
            }
        });
        // 设置整行点击切换状态
        view.findViewById(R.id.iu)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the switch's current checked field and sets the opposite value
                        // through setCheckedAndNotify. A row tap thus stores the preference and
                        // logs the event just as a direct tap on the switch does.
                        boolean newStatus = !switchButton.checked;
                        switchButton.setCheckedAndNotify(newStatus); // 除了图形变化，还需要处理相应的业务（比如更改设置状态，打点等等）
                    }
                });

    }

    @Override
    public final void onResume() {
        // Unlike FingerprintSettingsFragment, resuming does nothing beyond the base class and does
        // not resync the switch.
        super.onResume();
    }

}
