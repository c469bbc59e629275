/*
 * Confirms turning the hidden door on from the intro panel. It fades out and hides the passcode
 * panel, flips the component state through toggleHiddenDoor and shows the change-passcode rows. It
 * then opens HiddenDoorPhoneActivity in tip mode and finishes the host activity. Before the launch
 * it sets two flags, the static showTipsOnResume and MainActivity's showHiddenDoorTips, so that a
 * later resume can show the tips screen.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.analytics.StatisticsFacade;

final class HiddenDoorEnableClickListener implements View.OnClickListener {
    final HiddenDoorFragment fragment;

    HiddenDoorEnableClickListener(HiddenDoorFragment enclosingFragment) {
        this.fragment = enclosingFragment;
    }

    public final void onClick(View v) {
        if (fragment.isAdded()) {
            StatisticsFacade.trackEvent("click_confirm_switch_on_secret_passcode");
            HiddenDoorFragment hiddenDoorFragment = fragment;
            if (hiddenDoorFragment.isAdded()) {
                Animation anim = AnimationUtils.loadAnimation(hiddenDoorFragment.getContext(), R.anim.b);
                hiddenDoorFragment.passcodeDisplay.startAnimation(anim);
                hiddenDoorFragment.passcodeDisplay.setVisibility(View.GONE);
            }
            // toggleHiddenDoor flips the current state rather than forcing it on, so the door ends
            // up on only if it was off before the tap.
            HiddenDoorFragment.toggleHiddenDoor(fragment.getContext());
            fragment.setEntryVisible(true);
            Intent intent = new Intent(fragment.getContext(), HiddenDoorPhoneActivity.class);
            intent.putExtra("hidden_door_is_tip_pwd", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            HiddenDoorFragment.showTipsOnResume = true;
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().showHiddenDoorTips = true;
            }
            fragment.startActivity(intent);
            fragment.getActivity().finish();
        }
    }
}
