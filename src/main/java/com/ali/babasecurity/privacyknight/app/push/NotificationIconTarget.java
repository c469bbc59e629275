/*
 * Waits for an image load, then sets the loaded drawable as the large icon of a prepared
 * notification. It posts that notification through PushManager's NotificationManager and records a
 * send_notification event.
 */
package com.ali.babasecurity.privacyknight.app.push;

import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;

public final class NotificationIconTarget extends SimpleTarget<GlideDrawable> {
    final NotificationCompat.Builder builder;
    final PushManager manager;

    public NotificationIconTarget(PushManager manager, NotificationCompat.Builder builder) {
        this.manager = manager;
        this.builder = builder;
    }

    @Override
    public final void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> transition) {
        this.builder.setLargeIcon(BitmapUtils.drawableToBitmap(resource));
        // The fixed id 1000 means each posted push notification replaces the previous one rather
        // than stacking.
        this.manager.notificationManager.notify(1000, this.builder.build());
        StatisticsFacade.trackEvent("send_notification");
    }
}
