/*
 * Subclass of AppLockChecker whose encrypt and decrypt overrides delegate to SecurityUtils. Each
 * call holds the instance lock, so calls on one LabelLoader run one at a time.
 */
package com.ali.babasecurity.privacyknight.packages;

import android.content.Context;
import android.text.TextUtils;

import com.ali.babasecurity.applock.core.lock.AppLockChecker;
import com.ali.babasecurity.util.SecurityUtils;

public final class LabelLoader extends AppLockChecker
{
    public LabelLoader(Context context)
    {
        super(context);
    }

    @Override
    protected final String decrypt(Context context, String value)
    {
        String result;
        synchronized(this)
        {
            result = "";
            // Null or empty input returns "" without reaching SecurityUtils. encrypt has no such
            // check.
            if(!TextUtils.isEmpty(value))
                result = SecurityUtils.decrypt(context, value);
        }
        return result;
    }

    @Override
    protected final String encrypt(Context context, String value)
    {
        String result;
        synchronized(this)
        {
            result = SecurityUtils.encrypt(context, value);
        }
        return result;
    }
}
