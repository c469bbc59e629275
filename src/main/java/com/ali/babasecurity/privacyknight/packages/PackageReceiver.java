/*
 * Broadcast receiver that turns package add, remove and replace broadcasts and locale changes into
 * integer event codes. It forwards each code, with the package name, to a PackageContainer through
 * sendHelperMessage. The container is held only weakly, so the receiver does not keep it alive,
 * and events are dropped once it is collected. Invalid intents, a null context, an empty action
 * and any other action are ignored.
 */
package com.ali.babasecurity.privacyknight.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.util.IntentChecker;

import java.lang.ref.WeakReference;

public final class PackageReceiver extends BroadcastReceiver
{
    private final WeakReference<PackageContainer> listenerRef;

    PackageReceiver(PackageContainer packageContainer)
    {
        listenerRef = new WeakReference<PackageContainer>(packageContainer);
    }

    @Override
    public final void onReceive(android.content.Context context, Intent intent)
    {
        if(!IntentChecker.isValid(intent) || context == null)
            return;
        String action = intent.getAction();
        if(!TextUtils.isEmpty(action))
        {
            String packageName = "";
            // The package name is the scheme-specific part of the data URI. With no data, as with
            // LOCALE_CHANGED, it stays "".
            if(intent.getData() != null)
                packageName = intent.getData().getSchemeSpecificPart();
            LogUtil.info("PackageReceiver", (new StringBuilder("onReceive: action:")).append(action).append(" packageName:").append(packageName).toString());
            // Map the broadcast action to the container's event code
            int eventType;
            if("android.intent.action.PACKAGE_ADDED".equals(action))
            {
                eventType = 12;
            } else
            if("android.intent.action.PACKAGE_REMOVED".equals(action))
            {
                eventType = 13;
            } else
            if("android.intent.action.PACKAGE_REPLACED".equals(action))
            {
                eventType = 14;
            } else
            if("android.intent.action.LOCALE_CHANGED".equals(action))
            {
                eventType = 10;
            } else
            {
                // Any other action returns before the container is looked up.
                return;
            }
            PackageContainer packagecontainer = (PackageContainer)listenerRef.get();
            if(packagecontainer != null)
                packagecontainer.sendHelperMessage(eventType, packageName);
            return;
        }
    }
}
