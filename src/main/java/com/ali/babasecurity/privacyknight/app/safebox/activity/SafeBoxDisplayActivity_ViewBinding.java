package com.ali.babasecurity.privacyknight.app.safebox.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.b_2;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.view.Floatingactionbutton.AddFloatingActionButton;
import com.ali.babasecurity.privacyknight.widget.RecyclerViewEmptySupport;

/**
 * Binds the activity's fields and click handlers from the source view. Every lookup runs once, in
 * constructor order, while the binding is built.
 */
public class SafeBoxDisplayActivity_ViewBinding<T extends SafeBoxDisplayActivity> implements Unbinder {
    protected T target;

    /**
     * Each view that gets a click listener is also held here, next to the typed field on the
     * target, if there is one.
     */
    private View selectButtonView;
    private View selectAllView;
    private View selectAllCheckBoxView;
    private View addButtonView;
    private View checkPermissionView;
    private View shareView;
    private View deleteView;
    private View restoreView;

    /**
     * target is final so that the anonymous click listeners below can call back into it.
     */
    public SafeBoxDisplayActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.mPhotoRecyclerView = b_2.a(source, R.id.eb, "field 'mPhotoRecyclerView'", RecyclerViewEmptySupport.class);
        target.toolbar = b_2.a(source, R.id.e8, "field 'toolbar'", Toolbar.class);
        // The same id is fetched once as a plain View for the listener and once typed for the
        // field. The layout must therefore give this id a TextView.
        selectButtonView = b_2.a(source, R.id.ct, "field 'selectButton' and method 'enableEditMode'");
        target.selectButton = b_2.b(selectButtonView, R.id.ct, "field 'selectButton'", TextView.class);
        selectButtonView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.enableEditMode();
            }
        });
        selectAllView = b_2.a(source, R.id.cu, "field 'selectAll' and method 'handleSelectAll'");
        target.selectAll = b_2.b(selectAllView, R.id.cu, "field 'selectAll'", TextView.class);
        selectAllView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.handleSelectAll();
            }
        });
        selectAllCheckBoxView = b_2.a(source, R.id.cv, "field 'selectAllCheckBox' and method 'handleCheckAll'");
        target.selectAllCheckBox = b_2.b(selectAllCheckBoxView, R.id.cv, "field 'selectAllCheckBox'", CheckBox.class);
        selectAllCheckBoxView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.handleCheckAll();
            }
        });
        addButtonView = b_2.a(source, R.id.ec, "field 'addButton' and method 'addFiles'");
        target.addButton = b_2.b(addButtonView, R.id.ec, "field 'addButton'", AddFloatingActionButton.class);
        addButtonView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.addFiles();
            }
        });
        target.safeBoxBottomPanel = b_2.a(source, R.id.ed, "field 'safeBoxBottomPanel'", ViewGroup.class);
        // Bound with no type class, so emptyView stays a plain View.
        target.emptyView = b_2.a(source, R.id.ea, "field 'emptyView'");
        target.permissionHintLayout = b_2.a(source, R.id.ee, "field 'permissionHintLayout'", ViewGroup.class);
        // Views bound only for a click handler have no field on the target. Only the listener is
        // attached.
        checkPermissionView = b_2.a(source, R.id.ef, "method 'checkPermission'");
        checkPermissionView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.checkPermission();
            }
        });
        shareView = b_2.a(source, R.id.db, "method 'handleShare'");
        shareView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.handleShare();
            }
        });
        deleteView = b_2.a(source, R.id.dc, "method 'deleteFiles'");
        deleteView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.deleteFiles();
            }
        });
        restoreView = b_2.a(source, R.id.dd, "method 'restoreFiles'");
        restoreView.setOnClickListener(new a_2() {
            @Override
            public final void a() {
                target.restoreFiles();
            }
        });
    }

}
