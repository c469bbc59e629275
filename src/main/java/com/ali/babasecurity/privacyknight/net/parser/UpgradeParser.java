/*
 * Handles the upgrade check reply. When an update is offered, it compares the offer with the
 * previously stored reply, stores the new reply, and posts one notification for each distinct
 * offer. The raw reply kept in preferences links one check to the next, and both finished flags
 * are cleared whenever the md5, the description or the priority changes. The result is the parsed
 * offer, or an empty UpgradeInfo when no update is offered or parsing fails.
 */
package com.ali.babasecurity.privacyknight.net.parser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.UpgradeNotifycationToastActivity;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeInfo;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeParser extends ResponseParser {

	public UpgradeParser() {

	}

	@Override
	public final ResponseBase parseResponse(JSONObject response) {
		UpgradeInfo info = new UpgradeInfo();

		try {
			if (response != null && response.optBoolean("hasAvailableUpdate")) {
					String oldMd5;
					String oldDes;
					int oldPri;
					// The last stored reply supplies the previous offer's md5, info text and
					// priority. Without one, empty strings and -1 stand for no earlier offer.
					String jsonStr = PrefsUtils.getRawString("pref_key_upgrade_data_str");
					if (jsonStr == null || jsonStr.trim().length() <= 0) {
						oldMd5 = "";
						oldDes = "";
						oldPri = -1;
					} else {
						// Invalid stored JSON throws here, before the new reply is saved, so
						// nothing is stored and an empty UpgradeInfo is returned.
						JSONObject json = new JSONObject(jsonStr);
						if(json.optBoolean("hasAvailableUpdate") && json.optJSONObject("updateInfo") != null){
							json = json.getJSONObject("updateInfo");
							oldMd5 = json.optString("md5");
							oldDes = json.optString("info");
							oldPri = json.optInt("pri");
						}else{
							oldMd5 = "";
							oldDes = "";
							oldPri = -1;
						}
					}

					// The reply is saved before updateInfo is parsed. A reply without updateInfo
					// is therefore still stored, even though getJSONObject then throws and an
					// empty info is returned.
					PrefsUtils.applyEditor(PrefsUtils.putString("pref_key_upgrade_data_str",
							response.toString()));
					info = UpgradeInfo.fromJson(response.getJSONObject("updateInfo"));
					String info_md5 = info.md5;
					String info_des = info.description;
					int info_pri = info.priority;
					// A difference in any of the three values counts as a new offer: a stored
					// priority of 2 against a new priority of 3 clears both flags and allows a
					// fresh notification.
					if ((oldMd5 != null && !oldMd5.equals(info_md5)) || (oldDes != null && !oldDes.equals(info_des)) || oldPri != info_pri) {
							PrefsUtils
									.putBoolean(
											"pref.upgrade_show_finished",
											false).apply();
							PrefsUtils
									.putBoolean(
											"pref.upgrade_notify_show_finished",
											false).apply();
					}
					// One notification per offer; its tap opens the upgrade.
					if (!PrefsUtils.getBoolean("pref.upgrade_notify_show_finished", false)) {
						Context context = PrivacyShieldApplication.getInstance();
						Intent intent = new Intent(context, UpgradeNotifycationToastActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("intent_key_download_url", info.downloadUrl);
						intent.putExtra("intent_key_download_md5", info.md5);
						// The same id serves both the notification and the PendingIntent, so a new
						// notice replaces the earlier one and FLAG_UPDATE_CURRENT refreshes its
						// download extras.
						final int id = 1002;
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
						builder.setContentTitle(context.getString(R.string.ky) + " " + info.versionName);
						builder.setContentText(context.getString(R.string.l2));
						builder.setPriority(Notification.PRIORITY_MAX);
						builder.setSmallIcon(R.drawable.jc, 1);
						builder.setAutoCancel(true);
						builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
						((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
						// Setting the flag after posting stops later checks with the same offer
						// from notifying again.
						PrefsUtils.putBoolean("pref.upgrade_notify_show_finished", true).apply();
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}
}
