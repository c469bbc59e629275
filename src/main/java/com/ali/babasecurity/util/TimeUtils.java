/*
 * Formats a timestamp relative to the current moment. A time on the current day shows only the
 * clock time, and a date earlier in the current year shows the date. A date in another year shows
 * the date and year, all abbreviated.
 */
package com.ali.babasecurity.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

/**
 * 格式化时间.
 *
 */

public final class TimeUtils {

    public static String formatDate(Context context, long time) {
        Time t = new Time();
        t.set(time);

        Time now = new Time();
        now.setToNow();

        int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;

        // Day-of-year is checked only after the years match, so the same calendar day a year ago
        // still shows its year.
        if (t.year != now.year) {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (t.yearDay != now.yearDay) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, time, flags);
    }
}
