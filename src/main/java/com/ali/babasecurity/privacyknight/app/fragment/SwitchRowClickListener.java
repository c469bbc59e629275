/*
 * Lets a tap anywhere on the hidden-door switch row flip the switch. setCheckedAndNotify is used
 * so that HiddenDoorSwitchListener runs and the component state and rows change along with the
 * switch.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.view.View;

import com.ali.babasecurity.privacyknight.app.view.SwitchButton;

final class SwitchRowClickListener implements View.OnClickListener {
    final HiddenDoorFragment fragment;
    final SwitchButton button;

    SwitchRowClickListener(HiddenDoorFragment hiddenDoorFragment, SwitchButton switchButton) {
        this.fragment = hiddenDoorFragment;
        this.button = switchButton;
    }

    public final void onClick(View view) {
        boolean flag = button.checked;
        button.setCheckedAndNotify(!flag);
    }
}
