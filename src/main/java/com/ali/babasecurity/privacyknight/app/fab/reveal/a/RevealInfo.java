package com.ali.babasecurity.privacyknight.app.fab.reveal.a;

import android.view.View;

/**
 * The child a reveal clips and the circle's centre, in the layout's coordinates.
 */
public final class RevealInfo {
    public final int centerX;
    public final int centerY;
    private final View view;

    public RevealInfo(int centerX, int centerY, View view) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
