/*
 * Builds a fixed lookup of eight pairs of drawable resource ids, each a normal and a selected
 * icon, under keys 1 to 8. Callers fetch a pair with pairs.get(key).
 */
package com.ali.babasecurity.privacyknight.app.c;

import android.util.SparseArray;

import com.ali.babasecurity.privacyknight.R;

/**
 * Table of icon drawable pairs, keyed by id.
 */
public final class IconPairTable {
    /**
     * Stored pairs of icon.
     */
    public SparseArray<IconPair> pairs = new SparseArray<IconPair>();

	/**
	 * Initialize table with elements.
	 */
    public IconPairTable() {
        // Keys are appended in ascending order, which keeps SparseArray.append cheap and the keys
        // sorted. A key outside 1 to 8, such as 0 or 9, gets null from get.
        pairs.append(1, new IconPair(R.drawable.mi , R.drawable.mj));
        pairs.append(2, new IconPair(R.drawable.h_ , R.drawable.ha));
        pairs.append(3, new IconPair(R.drawable.ky , R.drawable.kz));
        pairs.append(4, new IconPair(R.drawable.kn , R.drawable.ko));
        pairs.append(5, new IconPair(R.drawable.m_ , R.drawable.ma));
        pairs.append(6, new IconPair(R.drawable.ia , R.drawable.ib));
        pairs.append(7, new IconPair(R.drawable.me , R.drawable.mf));
        pairs.append(8, new IconPair(R.drawable.ic , R.drawable.id));
    }

    public static final class IconPair {
        public int normalRes;
        public int selectedRes;

        public IconPair(int normal, int selected) {
            normalRes = normal;
            selectedRes = selected;
        }
    }
}
