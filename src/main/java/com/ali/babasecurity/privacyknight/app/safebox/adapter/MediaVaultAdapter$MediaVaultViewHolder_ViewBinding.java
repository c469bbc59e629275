/*
 * Fills the four view fields of a MediaVaultViewHolder from its item view and clears them again.
 * Each lookup is required, so a missing id or wrong widget type fails at construction with the
 * field named in the message, and unbind throws if called a second time.
 */
package com.ali.babasecurity.privacyknight.app.safebox.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ali.babasecurity.privacyknight.R;

public class MediaVaultAdapter$MediaVaultViewHolder_ViewBinding<T extends MediaVaultAdapter.MediaVaultViewHolder> implements Unbinder {
    protected T target;

    public MediaVaultAdapter$MediaVaultViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.vaultCover = Utils.findRequiredViewAsType(source, R.id.og, "field 'vaultCover'", ImageView.class);
        target.mediaName = Utils.findRequiredViewAsType(source, R.id.oh, "field 'mediaName'", TextView.class);
        target.mediaCount = Utils.findRequiredViewAsType(source, R.id.oi, "field 'mediaCount'", TextView.class);
        target.radioButton = Utils.findRequiredViewAsType(source, R.id.oj, "field 'radioButton'", RadioButton.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.vaultCover = null;
        target.mediaName = null;
        target.mediaCount = null;
        target.radioButton = null;

        // Nulling target marks the binding as cleared; the guard above checks for it.
        this.target = null;
    }
}
