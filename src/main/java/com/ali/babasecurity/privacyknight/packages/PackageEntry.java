/*
 * Mutable record for one package, with label, version and extra set to "" and filled in later.
 * isLocked asks the AppLockManager singleton on each call instead of storing lock state.
 */
package com.ali.babasecurity.privacyknight.packages;

import android.content.pm.ApplicationInfo;

import com.ali.babasecurity.applock.core.manager.AppLockManager;

public final class PackageEntry
{
    public ApplicationInfo appInfo;
    LocaleSelector config;
    public int flags;
    boolean hidden;
    public String label;
    public String packageName;
    public int state;
    public boolean system;
    public int type;
    public String version;
    public String extra;

    /**
     * Type starts at 1 and config stays null.
     */
    protected PackageEntry(boolean system, String packageName)
    {
        flags = 0;
        state = 0;
        type = 1;
        this.system = system;
        this.packageName = packageName;
        label = "";
        version = "";
        extra = "";
    }

    /**
     * An entry built with a LocaleSelector starts at type 3 instead of 1.
     */
    protected PackageEntry(boolean system, String packageName, LocaleSelector config)
    {
        flags = 0;
        state = 0;
        type = 3;
        this.system = system;
        this.packageName = packageName;
        label = "";
        version = "";
        extra = "";
        this.config = config;
    }

    public final boolean isLocked()
    {
        return AppLockManager.getInstance().isLocked(packageName);
    }
}
