/*
 * Implements a call lock driven by phone-state broadcasts, active only while "pref.call_lock" is
 * true. Static flags follow one call across broadcasts: ringing marks an incoming call, and
 * callOffhook marks that the call was answered after ringing. On ringing, IncomingCallActivity is
 * launched after an 800 ms delay on a main-thread handler. Going idle cancels any pending launch,
 * then resets both flags. If the incoming call had been answered, it first shows the intruder
 * screen or, failing that, the five-star prompt.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.app.activity.IncomingCallActivity;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDisplayActivity;
import com.ali.babasecurity.privacyknight.app.fivestars.FiveStarsHelper;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;

public class InComingCallReceiver extends BroadcastReceiver {

    private static final String logTag = InComingCallReceiver.class.getSimpleName();
    /**
     * These fields are static because each broadcast gets a new receiver instance; they carry call
     * state between deliveries within one process.
     */
    private static boolean ringing = false;
    private static boolean callOffhook = false;
    private static String incomingNumber = null;
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread and a later broadcast
     * can cancel it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!IntentChecker.isValid(intent)) {
            return;
        }

        boolean isCallLockOpen = PrefsUtils.getBoolean("pref.call_lock", false);
        if (!isCallLockOpen) {
            return;
        }

        String intentAction = intent.getAction();
        // An outgoing call clears ringing, so its later OFFHOOK is not taken as answering an
        // incoming call.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // 播出电话
            ringing = false;
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        } else if (intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // 通话状态变化
            Log.e(logTag, "action=" + intentAction);
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context
                    .TELEPHONY_SERVICE);
            // The call state is read from TelephonyManager rather than from the intent's extras.
            switch (manager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // 拨入电话
                    ringing = true;
                    incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // While an answered call is active, a new ringing call does not raise the lock
                    // screen again.
                    if (!callOffhook) {
                        // Clearing first keeps at most one launch pending when RINGING arrives
                        // repeatedly. The runnable reads incomingNumber only when it fires, so it
                        // uses the latest number.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                Intent incomingCallIntent = new Intent();
                                incomingCallIntent.setFlags(Intent
                                        .FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                incomingCallIntent.setClass(context, IncomingCallActivity.class);
                                incomingCallIntent.putExtra("extra.incoming_call_number",
                                        incomingNumber);
                                context.startActivity(incomingCallIntent);
                                StatisticsFacade.trackEvent("show_incoming_call_lock");
                            }
                        }, 800);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // OFFHOOK counts as answering only after ringing; an outgoing call reaching
                    // OFFHOOK leaves callOffhook false.
                    if (ringing) {
                        callOffhook = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Hanging up within 800 ms of ringing cancels the lock screen launch before it
                    // appears.
                    handler.removeCallbacksAndMessages(null);
                    if (callOffhook) {
                        // Resolving an ACTION_CALL intent yields the activity that handles calls.
                        // Its package name goes to buildExposureIntent together with the display
                        // activity and the error-count setting.
                        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +
                                "0000"));
                        ResolveInfo resInfo = context.getPackageManager().resolveActivity
                                (callIntent, 0);
                        String packageName = resInfo.activityInfo.applicationInfo.packageName;
                        Intent displayIntruderIntent = new Intent(context,
                                IntruderDisplayActivity.class);
                        // Defaults to 3 when the preference has never been written.
                        int freq = PrefsUtils.getInt("pref.error_times", 3);
                        Intent intruderIntent = IntruderDataContainer.getInstance()
                                .buildExposureIntent(context, displayIntruderIntent, packageName
                                        , freq);
                        // A null result means no intruder screen, so the five-star prompt is
                        // offered instead.
                        if (intruderIntent != null) {
                            intruderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intruderIntent);
                            StatisticsFacade.trackEvent("finish_call_show_intruder");
                        } else {
                            FiveStarsHelper.showFiveStars(context, 5);
                        }
                    }
                    // Reset on every IDLE, so the next call starts from a clean state.
                    ringing = false;
                    callOffhook = false;
                    break;
                default:
                    break;
            }
        }
    }
}
