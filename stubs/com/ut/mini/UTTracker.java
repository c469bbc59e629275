package com.ut.mini;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for UT's tracker: each hit map sent is kept (sentHits, in order) and logged.
 */
public class UTTracker {
    public final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void send(Map<String, String> hit) {
        if (hit != null) {
            sentHits.add(new HashMap<String, String>(hit));
            Log.i("UTTracker", "hit " + hit);
        }
    }
}
