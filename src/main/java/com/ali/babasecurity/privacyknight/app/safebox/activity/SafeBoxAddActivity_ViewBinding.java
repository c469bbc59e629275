/*
 * Binds SafeBoxAddActivity's views and click handlers by resource id with ButterKnife. The
 * constructor finds each required view, casts it and stores it in the activity's field. It then
 * gives the four clickable views debounced listeners that forward to the matching handler. unbind
 * reverses this: it nulls the fields, detaches the listeners and marks the binding as cleared.
 */
package com.ali.babasecurity.privacyknight.app.safebox.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.widget.RecyclerViewEmptySupport;

public class SafeBoxAddActivity_ViewBinding<T extends SafeBoxAddActivity> implements Unbinder {
    protected T target;
    /**
     * These references are kept only so that unbind can remove the click listeners it set.
     */
    private View mediaVaultView;
    private View selectAllView;
    private View selectAllCheckBoxView;
    private View hideButtonView;

    public SafeBoxAddActivity_ViewBinding(final T target, View source) {
        this.target = target;
        // A required view that is missing or of the wrong type makes the lookup throw, with the
        // quoted field and method names in its message.
        target.mPhotoRecyclerView = Utils.findRequiredViewAsType(source, R.id.eb, "field 'mPhotoRecyclerView'", RecyclerViewEmptySupport.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.e8, "field 'toolbar'", Toolbar.class);
        View view = Utils.findRequiredView(source, R.id.e9, "field 'mediaVault' and method 'handleSelectFolder'");
        target.mediaVault = Utils.castView(view, R.id.e9, "field 'mediaVault'", TextView.class);
        mediaVaultView = view;
        // The debouncing listener drops a second click that arrives before the first one has been
        // reset, so a quick double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.handleSelectFolder();
            }
        });
        view = Utils.findRequiredView(source, R.id.cu, "field 'selectAll' and method 'handleSelectAll'");
        target.selectAll = Utils.castView(view, R.id.cu, "field 'selectAll'", TextView.class);
        selectAllView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.handleSelectAll();
            }
        });
        view = Utils.findRequiredView(source, R.id.cv, "field 'selectAllCheckBox' and method 'handleCheckAll'");
        target.selectAllCheckBox = Utils.castView(view, R.id.cv, "field 'selectAllCheckBox'", CheckBox.class);
        selectAllCheckBoxView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.handleCheckAll();
            }
        });
        target.mediaVaultIcon = Utils.findRequiredViewAsType(source, R.id.e_, "field 'mediaVaultIcon'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.e5, "field 'hideButton' and method 'handleHideMediaFiles'");
        target.hideButton = Utils.castView(view, R.id.e5, "field 'hideButton'", TextView.class);
        hideButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.handleHideMediaFiles();
            }
        });
        target.emptyView = Utils.findRequiredView(source, R.id.ea, "field 'emptyView'");
    }

    @Override
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call throws instead of failing
        // silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mPhotoRecyclerView = null;
        target.toolbar = null;
        target.mediaVault = null;
        target.selectAll = null;
        target.selectAllCheckBox = null;
        target.mediaVaultIcon = null;
        target.hideButton = null;
        target.emptyView = null;

        // Removing the listeners releases the references to the activity that the anonymous
        // listener classes hold.
        mediaVaultView.setOnClickListener(null);
        mediaVaultView = null;
        selectAllView.setOnClickListener(null);
        selectAllView = null;
        selectAllCheckBoxView.setOnClickListener(null);
        selectAllCheckBoxView = null;
        hideButtonView.setOnClickListener(null);
        hideButtonView = null;

        this.target = null;
    }
}
