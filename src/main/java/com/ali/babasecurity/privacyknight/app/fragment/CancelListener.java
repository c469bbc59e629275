/*
 * Closes the delete confirmation dialog when the user picks its negative button; the held fragment
 * is not used when clicking.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    CancelListener(IntruderDetectionFragment fragment) {
        this.fragment = fragment;
    }

    final IntruderDetectionFragment fragment;
}
