/*
 * Receives the photo list from a LoadAllTask and hands it, cast to a List, to a LoadResultRunnable
 * on the UI thread. A fragment that has no activity only logs, so its view is left unchanged.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.support.v4.app.FragmentActivity;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;

import java.util.List;

final class LoadResultCallback implements IntruderDataContainer.ResultCallback {
    LoadResultCallback(IntruderDetectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object result) {
        List photos = (List)result;
        FragmentActivity activity = this.fragment.getActivity();
        if(activity == null) {
            LogUtil.debug(this.fragment.TAG, "getActivity is null");
        } else {
            activity.runOnUiThread(new LoadResultRunnable(this, photos));
        }
    }

    final IntruderDetectionFragment fragment;
}
