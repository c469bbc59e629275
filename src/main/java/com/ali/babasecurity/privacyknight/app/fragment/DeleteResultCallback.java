/*
 * Receives the result of a DeleteEntriesTask and moves the follow-up onto the UI thread through
 * ClearAndReloadRunnable. It keeps the deleted photo list so that runnable can clear it.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.support.v4.app.FragmentActivity;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;

import java.util.List;

final class DeleteResultCallback implements IntruderDataContainer.ResultCallback {
    DeleteResultCallback(IntruderDetectionFragment fragment, List photos) {
        this.fragment = fragment;
        this.photos = photos;
    }

    @Override
    public final void onResult(Object result) {
        FragmentActivity activity = this.fragment.getActivity();
        // A fragment that has left its activity gets only a log line, and no reload.
        if(activity == null) {
            LogUtil.debug(this.fragment.TAG, "getActivity is null");
        } else {
            activity.runOnUiThread(new ClearAndReloadRunnable(this));
        }
    }

    final IntruderDetectionFragment fragment;
    final List photos;
}
