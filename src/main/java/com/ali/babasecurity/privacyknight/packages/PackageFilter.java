package com.ali.babasecurity.privacyknight.packages;

import android.support.v4.util.ArrayMap;

import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;

/**
 * The apps the list recommends locking, with their kind and how strongly each locale recommends
 * them, and the packages the lock list leaves out.
 */
public final class PackageFilter {

    /** name, category, priority, default, arabic, indonesian, russian */
    private static final Object[][] RECOMMENDED = {
            {"com.whatsapp", 1, 10, 10, 10, 10, 8},
            {"com.facebook.katana", 1, 9, 9, 9, 9, 6},
            {"com.facebook.orca", 1, 9, 9, 9, 9, 6},
            {"com.instagram.android", 1, 8, 8, 8, 8, 7},
            {"com.twitter.android", 1, 7, 7, 7, 7, 5},
            {"com.snapchat.android", 1, 6, 6, 6, 6, 4},
            {"com.vkontakte.android", 1, 5, 1, 1, 1, 10},
            {"org.telegram.messenger", 2, 8, 8, 8, 8, 9},
            {"com.viber.voip", 2, 6, 6, 6, 6, 8},
            {"jp.naver.line.android", 2, 6, 6, 4, 8, 2},
            {"com.bbm", 2, 5, 5, 2, 8, 1},
            {"com.skype.raider", 2, 5, 5, 5, 5, 5},
            {"com.imo.android.imoim", 2, 4, 4, 8, 4, 2},
            {"com.google.android.apps.messaging", 2, 7, 7, 7, 7, 7},
            {"com.android.mms", 2, 7, 7, 7, 7, 7},
            {"com.google.android.gm", 2, 6, 6, 6, 6, 6},
            {"com.android.gallery3d", 3, 8, 8, 8, 8, 8},
            {"com.google.android.apps.photos", 3, 8, 8, 8, 8, 8},
            {"com.sec.android.gallery3d", 3, 8, 8, 8, 8, 8},
            {"com.miui.gallery", 3, 7, 7, 7, 7, 7},
            {"com.android.contacts", 4, 6, 6, 6, 6, 6},
            {"com.android.settings", 4, 5, 5, 5, 5, 5},
            {"com.android.vending", 4, 5, 5, 5, 5, 5},
            {"com.google.android.youtube", 5, 4, 4, 4, 4, 4},
            {"com.android.chrome", 5, 4, 4, 4, 4, 4},
            {"com.paypal.android.p2pmobile", 5, 3, 3, 3, 3, 3},
            {"com.amazon.mShop.android.shopping", 5, 3, 3, 3, 3, 3},
    };

    private final ArrayMap<String, LocaleSelector> stats = new ArrayMap<String, LocaleSelector>();

    public PackageFilter() {
        reload();
    }

    /** Builds the recommendation table again. */
    public synchronized void reload() {
        stats.clear();
        for (Object[] row : RECOMMENDED) {
            LocaleSelector selector = new LocaleSelector((String) row[0], (Integer) row[2], (Integer) row[3],
                    (Integer) row[4], (Integer) row[5], (Integer) row[6]);
            selector.category = (Integer) row[1];
            stats.put((String) row[0], selector);
        }
    }

    /** The recommendation of a package, or null when it is not recommended. */
    public synchronized LocaleSelector getStats(String packageName) {
        return packageName == null ? null : stats.get(packageName);
    }

    /** The same lookup, for "is this a recommended app". */
    public LocaleSelector find(String packageName) {
        return getStats(packageName);
    }

    /** This app itself is never offered for locking. */
    public boolean isFiltered(String packageName) {
        PrivacyShieldApplication app = PrivacyShieldApplication.getInstance();
        return packageName == null || (app != null && app.getPackageName().equals(packageName));
    }
}
