/*
 * Handler.Callback that forwards messages to a weakly held PackageContainer, so the Handler does
 * not keep the container alive.
 */
package com.ali.babasecurity.privacyknight.packages;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class WeakHandlerCallback
    implements android.os.Handler.Callback
{
    private WeakReference<PackageContainer> listenerRef;

    protected WeakHandlerCallback(PackageContainer packagecontainer)
    {
        listenerRef = new WeakReference<PackageContainer>(packagecontainer);
    }

    @Override
    public final boolean handleMessage(Message message)
    {
        PackageContainer packagecontainer = listenerRef.get();
        // A collected container yields false, which lets the Handler run its own handleMessage.
        return packagecontainer != null && packagecontainer.handleMessage(message);
    }
}
