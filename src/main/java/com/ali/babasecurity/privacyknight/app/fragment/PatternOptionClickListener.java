/*
 * Handles the pattern option in the lock-type popup. It starts LockCreateActivity for a result
 * with the action lock_way_pattern and request code 1, then closes the popup.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.view.View;

import com.ali.babasecurity.privacyknight.app.activity.LockCreateActivity;

final class PatternOptionClickListener implements View.OnClickListener {
    final LockSettingsFragment fragment;

    PatternOptionClickListener(LockSettingsFragment lockSettingsFragment) {
        fragment = lockSettingsFragment;
    }

    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), LockCreateActivity.class);
        intent.setAction("lock_way_pattern");
        fragment.startActivityForResult(intent, 1);
        // popupWindow is assigned before this listener is attached, so it is set when the option
        // is tapped.
        fragment.popupWindow.dismiss();
    }
}
