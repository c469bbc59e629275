package com.ali.babasecurity.privacyknight.app.push;

import android.content.Context;
import android.content.Intent;

import com.taobao.agoo.TaobaoBaseIntentService;

public class TaobaoIntentService extends TaobaoBaseIntentService {
    /**
     * Copies the incoming intent with its extras and re-broadcasts it under the app's notification
     * action, to this app's receivers (the copy's own component is cleared, or the broadcast would
     * go to this service). The original intent is left unchanged.
     */
    @Override
    protected final void a(Context context, Intent intent) {
        Intent broadcast = new Intent(intent);
        broadcast.setComponent(null);
        broadcast.setPackage(context.getPackageName());
        broadcast.setAction("com.ali.babasecurity.privacyknight.ACTION_NOTIFICATION");
        context.sendBroadcast(broadcast);
    }
}
