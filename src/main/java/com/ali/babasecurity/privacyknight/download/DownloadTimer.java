/*
 * Adds up download time across pauses in a preference whose key is built from the timer id. pause
 * adds the time since startMillis to the stored total. stop returns that total plus the current
 * stretch and resets the stored value to zero. startMillis must be set before either call.
 */
package com.ali.babasecurity.privacyknight.download;

import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public final class DownloadTimer {
    private int timerId = -1;
    private long elapsedMillis = 0;
    long startMillis = 0;// start time
    private long nowMillis  = 0;//when pause time
    public DownloadTimer() {
        timerId = 1;
    }

    public final void pause() {
        nowMillis = System.currentTimeMillis();
        elapsedMillis = PrefsUtils.getLong("DownLoadTimer" + timerId);
        // A stored -1 is read as no time recorded yet.
        if (elapsedMillis == -1) {
            elapsedMillis = 0;
        }
        elapsedMillis += (nowMillis - startMillis);
        PrefsUtils.putLong("DownLoadTimer" + timerId, elapsedMillis).apply();
    }

    public final long stop() {
        nowMillis = System.currentTimeMillis();
        elapsedMillis = PrefsUtils.getLong("DownLoadTimer" + timerId);
        if (elapsedMillis == -1) {
            elapsedMillis = 0;
        }
        elapsedMillis += (nowMillis - startMillis);
        // The stored total is cleared while the sum is returned: 5000 ms stored plus 2000 ms since
        // start returns 7000 and leaves 0.
        PrefsUtils.putLong("DownLoadTimer" + timerId, 0L).apply();
        return elapsedMillis;
    }
}
