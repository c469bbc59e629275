/*
 * Wraps the support library's fingerprint API in one process-wide instance. Each startListening
 * cancels the previous listen and stores the new callback. When hardware and an enrolled finger
 * exist, it starts authenticate with a fresh CancellationSignal. A system result reaches the
 * callback only while its signal is still the current one, so late events from a cancelled or
 * replaced listen are dropped.
 */
package com.ali.babasecurity.applock.fingerprint;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * Listens for a fingerprint on the lock screens and reports to one callback at a time.
 */
public final class FingerprintManager {

    public interface FingerprintCallback {
        void onAuthenticated();

        void onError(String error);

        void onErrorTooManyTimes(int errMsgId, String msg);
    }

    /**
     * Built on the first getInstance; the context of later calls is ignored.
     */
    private static FingerprintManager instance;

    private final FingerprintManagerCompat compat;
    private CancellationSignal cancellationSignal;
    private FingerprintCallback callback;

    private FingerprintManager(Context context) {
        compat = FingerprintManagerCompat.from(context.getApplicationContext());
    }

    public static synchronized FingerprintManager getInstance(Context context) {
        if (instance == null) {
            instance = new FingerprintManager(context);
        }
        return instance;
    }

    public synchronized void startListening(FingerprintCallback callback) {
        stopListening();
        this.callback = callback;
        // With no hardware or no enrolled finger, the callback is stored but never called and no
        // signal is kept.
        if (!compat.isHardwareDetected() || !compat.hasEnrolledFingerprints()) {
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        try {
            compat.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    // current gives null once stopListening or a newer startListening has replaced
                    // this signal.
                    FingerprintCallback cb = current(signal);
                    if (cb != null) {
                        cb.onAuthenticated();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    FingerprintCallback cb = current(signal);
                    if (cb != null) {
                        // A finger that did not match is reported as onError with a null message.
                        cb.onError(null);
                    }
                }

                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    FingerprintCallback cb = current(signal);
                    // a cancel is our own stopListening
                    if (cb != null && !signal.isCanceled()) {
                        // Any other error is passed to onErrorTooManyTimes, with a null error
                        // string turned into an empty one.
                        cb.onErrorTooManyTimes(errMsgId, errString == null ? "" : errString.toString());
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    FingerprintCallback cb = current(signal);
                    if (cb != null) {
                        cb.onError(helpString == null ? null : helpString.toString());
                    }
                }
            }, null);
        } catch (Exception e) {
            // If authenticate throws, the signal is dropped, so this callback can never be
            // reached; it stays stored until the next stop or start.
            cancellationSignal = null;
        }
    }

    private synchronized FingerprintCallback current(CancellationSignal signal) {
        return signal == cancellationSignal ? callback : null;
    }

    public synchronized void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        // With the callback cleared, events already on their way for the cancelled signal find no
        // receiver.
        callback = null;
    }
}
