/*
 * Holds one public counter, starting at zero, for callers to update.
 */
package com.ali.babasecurity.privacyknight.privacycleaner;

public final class CleanerStats
{
    public int count = 0;

    public CleanerStats()
    {
    }
}
