/*
 * Maps integer feature ids to their icon, title, summary and badge resource ids, and fills the
 * table once when the class loads. Callers look up an entry by id through the SparseArray.
 */
package com.ali.babasecurity.privacyknight.feature;

import android.util.SparseArray;

import com.ali.babasecurity.privacyknight.R;

public final class FeatureTable {
    public static final SparseArray<FeatureItem> items;
    static {
        items = new SparseArray<FeatureItem>();
        // Id 999 has no summary or badge, so both of those resource ids are 0.
        items.append(999, new FeatureItem(R.drawable.l0, R.string.ia, 0, 0));
        items.append(1, new FeatureItem(R.drawable.hn, R.string.a2, R.string.fn, R.drawable.bv));
        items.append(2, new FeatureItem(R.drawable.k4, R.string.eg, R.string.fn, R.drawable.bv));
        // SparseArray.append still keeps keys sorted when a key is smaller than the last one, as
        // with 51 after 52.
        items.append(52, new FeatureItem(R.drawable.ir, R.string.lk, R.string.h_, R.drawable.c6));
        items.append(51, new FeatureItem(R.drawable.k3, R.string.mn, R.string.h_, R.drawable.c6));
    }

    public static final class FeatureItem {
        public int iconRes;
        public int titleRes;
        public int summaryRes;
        public int badgeRes;

        public FeatureItem(int iconRes, int titleRes, int summaryRes, int badgeRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.summaryRes = summaryRes;
            this.badgeRes = badgeRes;
        }
    }
}
