/*
 * Scan result listing usage entries, each an immutable record of a name with start, end and
 * duration values.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner.result;

import java.util.ArrayList;
import java.util.List;

public final class UsageResult extends ScanResult {
    public List<UsageEntry> entries = new ArrayList(1);

    public static final class UsageEntry {
        public final long start;
        public final long end;
        public final long duration;
        public final String name;

        /**
         * Note the parameter order of name, start, end and then duration; duration is stored as
         * given, not computed from end minus start.
         */
        public UsageEntry(String name, long start, long end, long duration) {
            this.start = start;
            this.end = end;
            this.duration = duration;
            this.name = name;
        }
    }
}
