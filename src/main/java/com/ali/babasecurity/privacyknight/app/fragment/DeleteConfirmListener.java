/*
 * Handles the confirm button of the delete dialog. It takes the adapter's selected photos and
 * shows the progress dialog. It then posts a DeleteEntriesTask to the shared container's handler,
 * with a DeleteResultCallback that reloads the list when the delete reports back.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.DeleteEntriesTask;

import java.util.List;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    DeleteConfirmListener(IntruderDetectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        List selected = fragment.adapter.getSelectedItems();
        // An empty selection skips the delete, but the dialog is still cancelled below.
        if(selected.size() != 0) {
            fragment.progressDialog.show();
            FragmentActivity activity = fragment.getActivity();
            if(activity == null) {
                LogUtil.debug(fragment.TAG, "getActivity is null");
            } else {
                IntruderDataContainer container = IntruderDataContainer.getInstance();
                IntruderDataContainer.ResultCallback callback = new DeleteResultCallback(fragment, selected);
                container.handler.post(new DeleteEntriesTask(container, activity, selected, callback));
            }
        }

        // Runs on every path, including a null activity, so the dialog never stays open after
        // confirm.
        dialog.cancel();
    }

    final IntruderDetectionFragment fragment;
}
