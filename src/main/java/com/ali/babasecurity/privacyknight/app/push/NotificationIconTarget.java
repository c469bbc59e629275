package com.ali.babasecurity.privacyknight.app.push;

import android.support.v7.app.NotificationCompat;

import com.a.a.h.b.g;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.pnf.dex2jar0;

/**
 * Puts the loaded image in as the large icon, then posts the notification.
 */
public final class NotificationIconTarget extends g {
    final NotificationCompat.Builder builder;
    final PushManager manager;

    public NotificationIconTarget(PushManager manager, NotificationCompat.Builder builder) {
        this.manager = manager;
        this.builder = builder;
    }

    @Override
    public final void a(Object resource, com.a.a.h.a.c transition) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        // Assumes the loaded resource has this drawable type. Any other type throws
        // ClassCastException.
        com.a.a.d.d.b.b_2 drawable = (com.a.a.d.d.b.b_2) resource;
        this.builder.setLargeIcon(BitmapUtils.drawableToBitmap(drawable));
        // The fixed id 1000 means each new push replaces the previous notification instead of
        // stacking.
        this.manager.notificationManager.notify(1000, this.builder.build());
        StatisticsFacade.trackEvent("send_notification");
    }
}
