/*
 * Reacts to the hidden-door switch changing. It logs the new position as 1 or 0, flips the
 * component state through toggleHiddenDoor, and shows or hides the change-passcode rows to match
 * the switch.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.analytics.StatisticsFacade;

import java.util.HashMap;

final class HiddenDoorSwitchListener implements SwitchButton.OnCheckedChangeListener {
    final HiddenDoorFragment fragment;

    HiddenDoorSwitchListener(HiddenDoorFragment hiddenDoorFragment) {
        this.fragment = hiddenDoorFragment;
    }

    public final void onCheckedChanged(boolean isChecked) {
        HashMap<String, String> data = new HashMap<String, String>(2);
        if (isChecked) {
            data.put("security_passcode_click_switch", "1");
            StatisticsFacade.trackEvent("click_secret_passcode_switch", data);
        } else {
            data.put("security_passcode_click_switch", "0");
            StatisticsFacade.trackEvent("click_secret_passcode_switch", data);
        }
        // toggleHiddenDoor flips the current state rather than setting it from isChecked. The
        // switch starts from the real state in onViewCreated, so each change moves the switch and
        // the component together.
        HiddenDoorFragment.toggleHiddenDoor(fragment.getContext());
        fragment.setEntryVisible(isChecked);
    }
}
