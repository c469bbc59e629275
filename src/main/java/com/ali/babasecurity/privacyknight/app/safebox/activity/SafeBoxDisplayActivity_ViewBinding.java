/*
 * Connects a SafeBoxDisplayActivity's views to its fields and click handlers, then undoes that
 * connection. The constructor looks up each view in the source hierarchy by resource id, casts it
 * to the field's type and stores it on the target. For views that take clicks, it also installs a
 * debouncing listener that calls the matching target method. The views that carry listeners are
 * kept in this object's own fields so unbind can detach every listener later. unbind may run only
 * once after construction; it nulls the target's fields and this object's references.
 */
package com.ali.babasecurity.privacyknight.app.safebox.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ali.babasecurity.privacyknight.R;
import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.ali.babasecurity.privacyknight.widget.RecyclerViewEmptySupport;

public class SafeBoxDisplayActivity_ViewBinding<T extends SafeBoxDisplayActivity> implements Unbinder {
    /**
     * Held until unbind and null afterwards; that null is how a second unbind call is detected.
     */
    protected T target;

    /**
     * Kept only so unbind can remove the click listener; each listener captures the target, so
     * leaving it attached would keep the activity reachable from the view.
     */
    private View selectButtonView;
    private View selectAllView;
    private View selectAllCheckBoxView;
    private View addButtonView;
    private View checkPermissionView;
    private View shareView;
    private View deleteView;
    private View restoreView;

    public SafeBoxDisplayActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // Required lookups throw IllegalStateException naming the field when the id is absent or
        // the view has the wrong type, so a layout change fails here at bind time rather than as a
        // later NullPointerException.
        target.mPhotoRecyclerView = Utils.findRequiredViewAsType(source, R.id.eb, "field 'mPhotoRecyclerView'", RecyclerViewEmptySupport.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.e8, "field 'toolbar'", Toolbar.class);
        // This view is both a field and a click target, so it is found once as a plain View, cast
        // into the field, and reused for the listener.
        selectButtonView = Utils.findRequiredView(source, R.id.ct, "field 'selectButton' and method 'enableEditMode'");
        target.selectButton = Utils.castView(selectButtonView, R.id.ct, "field 'selectButton'", TextView.class);
        // Debouncing keeps a fast double tap from running enableEditMode twice.
        selectButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.enableEditMode();
            }
        });
        selectAllView = Utils.findRequiredView(source, R.id.cu, "field 'selectAll' and method 'handleSelectAll'");
        target.selectAll = Utils.castView(selectAllView, R.id.cu, "field 'selectAll'", TextView.class);
        selectAllView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.handleSelectAll();
            }
        });
        selectAllCheckBoxView = Utils.findRequiredView(source, R.id.cv, "field 'selectAllCheckBox' and method 'handleCheckAll'");
        target.selectAllCheckBox = Utils.castView(selectAllCheckBoxView, R.id.cv, "field 'selectAllCheckBox'", CheckBox.class);
        selectAllCheckBoxView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.handleCheckAll();
            }
        });
        addButtonView = Utils.findRequiredView(source, R.id.ec, "field 'addButton' and method 'addFiles'");
        target.addButton = Utils.castView(addButtonView, R.id.ec, "field 'addButton'", AddFloatingActionButton.class);
        addButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.addFiles();
            }
        });
        target.safeBoxBottomPanel = Utils.findRequiredViewAsType(source, R.id.ed, "field 'safeBoxBottomPanel'", ViewGroup.class);
        // No type cast here: the view is assigned as a plain View.
        target.emptyView = Utils.findRequiredView(source, R.id.ea, "field 'emptyView'");
        target.permissionHintLayout = Utils.findRequiredViewAsType(source, R.id.ee, "field 'permissionHintLayout'", ViewGroup.class);
        // Handler-only view: nothing is stored on the target; the reference is kept here just for
        // unbind.
        checkPermissionView = Utils.findRequiredView(source, R.id.ef, "method 'checkPermission'");
        checkPermissionView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.checkPermission();
            }
        });
        shareView = Utils.findRequiredView(source, R.id.db, "method 'handleShare'");
        shareView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.handleShare();
            }
        });
        deleteView = Utils.findRequiredView(source, R.id.dc, "method 'deleteFiles'");
        deleteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.deleteFiles();
            }
        });
        restoreView = Utils.findRequiredView(source, R.id.dd, "method 'restoreFiles'");
        restoreView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.restoreFiles();
            }
        });
    }

    @Override
    public void unbind() {
        // Read into a local so the guard and the field clearing use one reference before
        // this.target is nulled at the end.
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mPhotoRecyclerView = null;
        target.toolbar = null;
        target.selectButton = null;
        target.selectAll = null;
        target.selectAllCheckBox = null;
        target.addButton = null;
        target.safeBoxBottomPanel = null;
        target.emptyView = null;
        target.permissionHintLayout = null;

        // Each listener is detached before its reference is dropped; reversing the order would
        // throw a NullPointerException.
        selectButtonView.setOnClickListener(null);
        selectButtonView = null;
        selectAllView.setOnClickListener(null);
        selectAllView = null;
        selectAllCheckBoxView.setOnClickListener(null);
        selectAllCheckBoxView = null;
        addButtonView.setOnClickListener(null);
        addButtonView = null;
        checkPermissionView.setOnClickListener(null);
        checkPermissionView = null;
        shareView.setOnClickListener(null);
        shareView = null;
        deleteView.setOnClickListener(null);
        deleteView = null;
        restoreView.setOnClickListener(null);
        restoreView = null;

        // Clearing target last makes any later unbind throw instead of touching the views again.
        this.target = null;
    }
}
