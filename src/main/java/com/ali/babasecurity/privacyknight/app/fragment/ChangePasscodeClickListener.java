/*
 * Handles a tap on the change-passcode text inside the hidden-door passcode panel. It logs an
 * analytics event and opens HiddenDoorPhoneActivity in change-passcode mode through the host
 * activity. This is the same screen the row set up by setEntryVisible opens, but with event
 * tracking added.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.view.View;

import com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity;
import com.ali.babasecurity.analytics.StatisticsFacade;

final class ChangePasscodeClickListener implements View.OnClickListener {
    final HiddenDoorFragment fragment;

    ChangePasscodeClickListener(HiddenDoorFragment hiddenDoorFragment) {
        this.fragment = hiddenDoorFragment;
    }

    public final void onClick(View v) {
        StatisticsFacade.trackEvent("click_change_secret_passcode");
        Intent intent = new Intent(fragment.getContext(), HiddenDoorPhoneActivity.class);
        intent.putExtra("hidden_door_is_change_pwd", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.getActivity().startActivity(intent);
    }
}
