/*
 * Keeps the locked package names in one process-wide instance. load binds the preferences file and
 * the lock checker, then fills the in-memory set. Every later change that alters the set is
 * written back through save. Until load has run, changes stay in memory only, because save returns
 * while prefs is null.
 */
package com.ali.babasecurity.privacyknight.packages;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ali.babasecurity.applock.core.lock.AppLockChecker;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The names of the locked packages. Kept in memory and saved, encrypted through the lock checker,
 * in the preferences file "applock" under "locked_packages" (names joined by ',').
 */
public final class PackageStore {

    private static final PackageStore INSTANCE = new PackageStore();

    /**
     * The set is insertion-ordered and holds no duplicates, so the saved string keeps the order in
     * which names were added. The synchronized wrapper matters because the add and remove methods
     * touch the set without holding the instance lock.
     */
    private final Set<String> packageNames = Collections.synchronizedSet(new LinkedHashSet<String>());
    private SharedPreferences prefs;
    private AppLockChecker checker;

    public static PackageStore getInstance() {
        return INSTANCE;
    }

    /** Reads the saved list. */
    public synchronized void load(Context context, AppLockChecker checker) {
        this.checker = checker;
        this.prefs = context.getSharedPreferences("applock", Context.MODE_PRIVATE);
        packageNames.clear();
        String saved = prefs.getString("locked_packages", "");
        // If decryption gives an empty result, the stored text is split as it is, so a list saved
        // without encryption still loads.
        if (!TextUtils.isEmpty(saved) && checker != null) {
            String plain = checker.decrypt(saved);
            if (!TextUtils.isEmpty(plain)) {
                saved = plain;
            }
        }
        if (!TextUtils.isEmpty(saved)) {
            for (String name : saved.split(",")) {
                if (!TextUtils.isEmpty(name)) {
                    packageNames.add(name);
                }
            }
        }
    }

    /** A copy of the locked names. */
    public Set<String> getPackageNames() {
        // Iterating a synchronized set needs the set's own lock held. The copy lets callers
        // iterate without that lock.
        synchronized (packageNames) {
            return new LinkedHashSet<String>(packageNames);
        }
    }

    public boolean contains(String packageName) {
        return packageName != null && packageNames.contains(packageName);
    }

    public void addPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName) && packageNames.add(packageName)) {
            save();
        }
    }

    /** Adds every non-empty name. */
    public void putAll(String[] names) {
        if (names == null) {
            return;
        }
        boolean changed = false;
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                // add returns false for names already present, so a batch of names that are all
                // known writes nothing.
                changed |= packageNames.add(name);
            }
        }
        if (changed) {
            save();
        }
    }

    public void removePackage(String packageName) {
        if (packageName != null && packageNames.remove(packageName)) {
            save();
        }
    }

    /** Writes the list (asynchronously); before load it has nowhere to go. */
    public synchronized void save() {
        if (prefs == null) {
            return;
        }
        String joined = TextUtils.join(",", getPackageNames());
        String value = joined;
        // An empty list is stored as the empty string without encryption, and load reads that back
        // as no names.
        if (checker != null && !TextUtils.isEmpty(joined)) {
            String encrypted = checker.encrypt(joined);
            if (!TextUtils.isEmpty(encrypted)) {
                value = encrypted;
            }
        }
        prefs.edit().putString("locked_packages", value).apply();
    }
}
