/*
 * Routes the one-argument encrypt and decrypt through the two-argument forms a subclass supplies,
 * passing the stored context. isLocked asks the AppLockManager singleton's package list.
 */
package com.ali.babasecurity.applock.core.lock;

import android.content.Context;

import com.ali.babasecurity.applock.core.manager.AppLockManager;

/**
 * Answers whether a package is locked, and encrypts and decrypts the stored lock list.
 */
public abstract class AppLockChecker {

    protected final Context context;

    public AppLockChecker(Context context) {
        // Only the application context is kept, so a checker never holds an activity; a null
        // context stays null and is passed on as null.
        this.context = context == null ? null : context.getApplicationContext();
    }

    protected abstract String encrypt(Context context, String value);

    protected abstract String decrypt(Context context, String value);

    public final String encrypt(String value) {
        return encrypt(context, value);
    }

    public final String decrypt(String value) {
        return decrypt(context, value);
    }

    public boolean isLocked(String packageName) {
        return AppLockManager.getInstance().isLocked(packageName);
    }
}
