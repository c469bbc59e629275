/*
 * Handles push messages delivered as a broadcast carrying an "id" and a "body" extra. It parses
 * the body into a PushMessageEntity and stores every parsed message in the push table through
 * PushManager's content resolver. It then acts by category: 1 posts a notification opening a URL
 * in WebviewActivity or an external viewer, 2 remembers the message id, 3 sets the message-dot
 * preference, and 4 is only stored. Exceptions thrown anywhere in handling are caught and printed.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.WebviewActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.PushTable;
import com.ali.babasecurity.privacyknight.app.push.NotificationIconTarget;
import com.ali.babasecurity.privacyknight.app.push.PushManager;
import com.ali.babasecurity.privacyknight.app.push.PushMessageEntity;
import com.ali.babasecurity.privacyknight.app.push.PushMessageParser;
import com.ali.babasecurity.privacyknight.prefs.PrefKeys;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public class ProcessInteractReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // Only this action is handled; any other intent leaves with no effect.
            if("com.ali.babasecurity.privacyknight.ACTION_NOTIFICATION".equals(intent.getAction())) {
                String messageId = intent.getStringExtra("id");
                String message = intent.getStringExtra("body");
                LogUtil.debug("push", "messageId = " + messageId + " || message = " + message);
                PushManager pushManager = PushManager.getInstance(context);
                // A null entity from the parser ends handling before anything is stored.
                PushMessageEntity entity = new PushMessageParser().parse(message);
                if(entity == null){
                    LogUtil.debug("push", "handlePushMessage entity is null");
                    return;
                }
                // The id comes from the broadcast extra and replaces whatever the parser put in
                // messageId.
                entity.messageId = messageId;
                // Stored as 0, unpublished. Storage happens before the category switch, so
                // messages of every category, even unknown ones, end up in the table.
                entity.hasPublished = 0;
                ContentResolver contentResolver = pushManager.contentResolver;
                Uri pushUri = PushTable.getContentUri();
                // Initial capacity 13 matches the thirteen columns put below.
                ContentValues values = new ContentValues(13);
                values.put("push_message_id", entity.messageId);
                values.put("push_title", entity.title);
                values.put("push_ticker", entity.ticker);
                values.put("push_text", entity.text);
                values.put("push_url", entity.url);
                // Boxing the ints explicitly selects the Integer overload of ContentValues.put.
                values.put("push_category", Integer.valueOf(entity.category));
                values.put("push_function", Integer.valueOf(entity.function));
                values.put("push_jump", Integer.valueOf(entity.jump));
                values.put("push_to_page", entity.toPage);
                values.put("push_image1", entity.image1);
                values.put("push_image2", entity.image2);
                values.put("push_image3", entity.image3);
                values.put("push_has_published", Integer.valueOf(entity.hasPublished));
                contentResolver.insert(pushUri, values);

                switch (entity.category) {
                    case 1:
                        // message: show a notification
                        int jumpType = entity.jump;
                        Intent jumpIntent = null;
                        // jump 0 opens the URL in-app with the title. jump 1 hands the URL to any
                        // ACTION_VIEW handler. Any other value breaks out of the switch without a
                        // notification, though the message is already stored.
                        if (jumpType == 0) {
                            jumpIntent = new Intent();
                            jumpIntent.setClass(pushManager.context, WebviewActivity.class);
                            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            jumpIntent.putExtra("WEBVIEW_URL", entity.url);
                            jumpIntent.putExtra("WEBVIEW_TITLE", entity.title);
                        } else if (jumpType == 1) {
                            Uri uri = Uri.parse(entity.url);
                            jumpIntent = new Intent(Intent.ACTION_VIEW, uri);
                            jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            break;
                        }
                        final int MESSAGE_NOTIFY_ID = 1000;
                        // All message notifications share id 1000 for both the PendingIntent and
                        // notify. FLAG_UPDATE_CURRENT replaces the extras, so a new message
                        // replaces the previous notification and its target.
                        PendingIntent pendingIntent = PendingIntent.getActivity(pushManager.context, MESSAGE_NOTIFY_ID, jumpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(pushManager.context);
                        builder.setContentTitle(entity.title);
                        builder.setContentText(entity.text);
                        builder.setPriority(Notification.PRIORITY_MAX);
                        builder.setSmallIcon(R.drawable.jc, 1);
                        // Maximum priority plus the default sound, vibration and lights make the
                        // notification as prominent as the builder allows.
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                        builder.setAutoCancel(true);
                        builder.setContentIntent(pendingIntent);

                        // Without an image URL, the notification is posted at once with the
                        // bundled R.mipmap.a large icon and the statistic is tracked. With one,
                        // Glide loads it without disk caching and hands the builder to
                        // NotificationIconTarget. Posting on that path is not done here.
                        if (TextUtils.isEmpty(entity.image1)) {
                            builder.setLargeIcon(BitmapUtils.drawableToBitmap(pushManager.context.getResources().getDrawable(R.mipmap.a)));
                            pushManager.notificationManager.notify(MESSAGE_NOTIFY_ID, builder.build());
                            StatisticsFacade.trackEvent("send_notification");
                        } else {
                            Glide.with(PrivacyShieldApplication.getInstance()).load(entity.image1).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(new NotificationIconTarget(pushManager, builder));
                        }

                        LogUtil.debug("push", "image:" + entity.image1);

                        break;

                    // Only the latest feedback message id is kept; each category 2 message
                    // overwrites it.
                    case 2:
                        // feedback
                        PrefsUtils.putString("pref.nearest_message_id", entity.messageId).apply();
                        break;

                    // Sets PrefKeys.showMessageDotKey to true; nothing in this receiver clears it.
                    case 3:
                        // feedback result
                        PrefsUtils.putBoolean(PrefKeys.showMessageDotKey, true).apply();
                        break;

                    // Category 4 needs nothing beyond the table insert already done.
                    case 4:
                        break;

                    default:
                        // Unknown categories are only logged; the message stays in the table.
                        LogUtil.debug("PushManager", "WARNING : this category does not define in IPushProtocol or PushManager");
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
