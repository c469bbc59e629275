/*
 * Holds one navigation row: its id, title and icon resource ids, badge flag, and whether it can
 * show a one-time hint.
 */
package com.ali.babasecurity.privacyknight.app.navigation;

import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public final class NaviItem {
    int id;
    int titleRes;
    int iconRes;
    boolean showBadge;
    private boolean hintEnabled;

    public NaviItem(int id, int titleRes, int iconRes,  boolean showBadge, boolean hintEnabled) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.showBadge = showBadge;
        this.hintEnabled = hintEnabled;

    }

    public boolean isHintPending() {
        // The hint stays pending only while enabled and no true flag is stored under "NaviItem"
        // plus the id; the adapter stores that flag when the row is touched.
        boolean hinted = PrefsUtils.getBoolean("NaviItem" + id, false);

        return hintEnabled && !hinted;
    }
}
