/*
 * Callbacks for a PackageEntry list: add, change and remove events for single entries, each
 * carrying an int, plus one for a fully loaded list.
 */
package com.ali.babasecurity.privacyknight.packages;

import java.util.List;

public interface PackageListener
{
    public abstract void onItemAdded(PackageEntry packageentry, int i);
    public abstract void onItemChanged(PackageEntry packageentry, int i);
    public abstract void onItemRemoved(PackageEntry packageentry, int i);
    public abstract void onListLoaded(List<PackageEntry> list);
}
