package com.ali.babasecurity.privacyknight.app.activity;

import android.view.View;

import com.b.a.a_2;
import com.pnf.dex2jar0;

final class PermissionGuideActivity$4 implements a_2.a_3 {
    final PermissionGuideActivity activity;

    PermissionGuideActivity$4(PermissionGuideActivity activity) {
        this.activity = activity;
    }

    public void a(a_2 animator) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        this.activity.highlightView.setVisibility(View.VISIBLE);
    }

    public void b(a_2 animator) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        this.activity.highlightView.setVisibility(View.GONE);
    }

    public void a() {
    }

    public void c(a_2 animator) {
    }
}
