/*
 * Handles the PIN option in the lock-type popup. It starts LockCreateActivity for a result with
 * the action lock_way_pincode and request code 1, which LockSettingsFragment.onActivityResult then
 * checks, and closes the popup.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.view.View;

import com.ali.babasecurity.privacyknight.app.activity.LockCreateActivity;

final class PinOptionClickListener implements View.OnClickListener {
    final LockSettingsFragment fragment;

    PinOptionClickListener(LockSettingsFragment lockSettingsFragment) {
        fragment = lockSettingsFragment;
    }

    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), LockCreateActivity.class);
        intent.setAction("lock_way_pincode");
        fragment.startActivityForResult(intent, 1);
        fragment.popupWindow.dismiss();
    }
}
