package com.ali.babasecurity.privacyknight.app.safebox.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.ali.babasecurity.privacyknight.R;

/**
 * Assigns the four holder fields from the row view by id. These ids must match the BindView
 * annotations on MediaVaultViewHolder.
 */
public class MediaVaultAdapter$MediaVaultViewHolder_ViewBinding<T extends MediaVaultAdapter.MediaVaultViewHolder> implements Unbinder {
    protected T target;

    public MediaVaultAdapter$MediaVaultViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.vaultCover = b_2.a(source, R.id.og, "field 'vaultCover'", ImageView.class);
        target.mediaName = b_2.a(source, R.id.oh, "field 'mediaName'", TextView.class);
        target.mediaCount = b_2.a(source, R.id.oi, "field 'mediaCount'", TextView.class);
        target.radioButton = b_2.a(source, R.id.oj, "field 'radioButton'", RadioButton.class);
    }

}
