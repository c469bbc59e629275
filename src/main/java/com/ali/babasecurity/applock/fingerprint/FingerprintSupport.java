package com.ali.babasecurity.applock.fingerprint;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Whether the device can unlock with a fingerprint.
 */
public final class FingerprintSupport {

    public static boolean isHardwareDetected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return FingerprintManagerCompat.from(context).isHardwareDetected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
        } catch (Exception e) {
            return false;
        }
    }

    /** Hardware present and at least one finger enrolled. */
    public static boolean hasUsableFingerprint(Context context) {
        return isHardwareDetected(context) && hasEnrolledFingerprints(context);
    }

    /** The device has fingerprint hardware (the settings row is shown only then). */
    public static boolean isSupported(Context context) {
        return isHardwareDetected(context);
    }
}
