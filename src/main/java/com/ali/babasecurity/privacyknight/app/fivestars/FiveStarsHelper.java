/*
 * Gates and launches the rate-us flow. showFiveStars reads prompt counts and times from
 * preferences and, when allowed, starts FiveStarsActivity with a state code. isGpAvailable is the
 * shared precondition: the Play Store package must be present, a Google account must exist and the
 * channel must match. markGpJumped sets a flag that stops both showFiveStars and
 * canShowIntruderButton for good.
 */
package com.ali.babasecurity.privacyknight.app.fivestars;

import android.content.Context;
import android.content.Intent;

import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.NetworkUtils;

/**
 * 刷分辅助类
 */
public final class FiveStarsHelper {
    public static final void showFiveStars(Context context, int state) {
        if (!PrefsUtils.getBoolean("pref.has_jump_gp", false)) {
            boolean show = false;
            // Only fewer than two recorded prompts lets the timing check run. RateUsFragment
            // raises this count only for states 4 and 5.
            int showCount = PrefsUtils.getIntOrMinusOne("pref.pref_key_rate_5_stars_out_dialog_counts");
            if (showCount < 2) {
                long currentTime = System.currentTimeMillis();
                long lastTime = PrefsUtils.getLong("pref.pref_key_rate_5_stars_out_dialog_time");
                // When the stored time is -1, the prompt shows at once, and the current time is
                // written under the not-now key rather than the key read here.
                if (lastTime == -1) {
                    PrefsUtils.putLong("pref.rate_5_stars_not_now_time", currentTime);
                    PrefsUtils.commitPending();
                    show = true;
                } else if (lastTime == -2) {
                    // -2 is stored once the user has tapped the rate button
                    show = false;
                } else {
                    long offset = currentTime - lastTime;
                    // The threshold is 86,400,000 ms, one day, and it fits in int arithmetic. A
                    // close recorded at time T blocks calls until T plus 24 hours.
                    if (offset >= 24 * 60 * 60 * 1000) {
                        show = true;
                    }
                }
            }

            if (show) {
                boolean hasNet = NetworkUtils.isNetworkAvailable(context);
                if (isGpAvailable(context) && hasNet) {
                    startFiveStarsActivity(context, state);
                }
            }
        }
    }

    /**
     * True only when the jump flag is unset, the show-button preference is true (its default) and
     * isGpAvailable holds.
     */
    public static final boolean canShowIntruderButton(Context context) {
        boolean show = false;
        if (!PrefsUtils.getBoolean("pref.has_jump_gp", false)) {
            boolean showButton = PrefsUtils.getBoolean("pref.show_intruder_five_stars_btn", true);
            if (isGpAvailable(context) && showButton) {
                show = true;
            }
        }
        return show;
    }

    public static void startFiveStarsActivity(Context context, int state) {
        Intent intent = new Intent();
        intent.setClass(context, FiveStarsActivity.class);
        // Only state 5 adds NEW_TASK and CLEAR_TOP. Other states start with no flags, so their
        // callers need a context that can start an activity without NEW_TASK, such as an Activity.
        if (state == 5) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // RateUsFragment reads this extra to choose the message text, the analytics place and
        // which preference keys to write.
        intent.putExtra("five_stars_state", state);
        context.startActivity(intent);
    }

    public static final boolean isGpAvailable(Context context) {
        boolean gpAvailable = PackageContainer.getInstance().getLabelAndIcon("com.android.vending") != null;
        boolean hasAccount = AppStoreUtils.getGoogleAccount() != null;
        // All three conditions must hold. A device without the matching channel string never
        // qualifies, whatever its Play Store state.
        boolean channelAvailable = DeviceUtils.getChannel(context).equals("212200");
        return gpAvailable && channelAvailable && hasAccount;
    }

    public static final void startFiveStarsTips(Context context) {
        Intent i = new Intent(context, FiveStarsTipsActivity.class);
        // Type 5 makes FiveStarsTipsActivity open the app store and then possibly relaunch itself
        // as the cover.
        i.putExtra("for_guide_tips", 5);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void markGpJumped() {
        // apply writes asynchronously, but the in-memory value is visible at once to the later
        // getBoolean checks.
        PrefsUtils.putBoolean("pref.has_jump_gp", true).apply();
    }
}
