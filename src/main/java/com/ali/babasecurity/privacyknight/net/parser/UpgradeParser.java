package com.ali.babasecurity.privacyknight.net.parser;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeInfo;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.pnf.dex2jar0;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeParser extends ResponseParser {

	public UpgradeParser() {

	}

	@Override
	public final ResponseBase parseResponse(JSONObject response) {
		dex2jar0.report(dex2jar0.check() ? 1 : 0);
		UpgradeInfo info = new UpgradeInfo();

		try {
			if (response != null && response.optBoolean("hasAvailableUpdate")) {
					String oldMd5;
					String oldDes;
					int oldPri;
					// The previous response is read before it is overwritten below, so the
					// comparison sees the old values.
					String jsonStr = PrefsUtils.getRawString("pref_key_upgrade_data_str");
					if (jsonStr == null || jsonStr.trim().length() <= 0) {
						oldMd5 = "";
						oldDes = "";
						oldPri = -1;
					} else {
						JSONObject json = new JSONObject(jsonStr);
						if(json.optBoolean("hasAvailableUpdate")){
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

					// The new response is stored before updateInfo is parsed. If that parse
					// throws, the new response stays stored and the flags are not reset.
					PrefsUtils.applyEditor(PrefsUtils.putString("pref_key_upgrade_data_str",
							response.toString()));
					info = UpgradeInfo.fromJson(response.getJSONObject("updateInfo"));
					String info_md5 = info.md5;
					String info_des = info.description;
					int info_pri = info.priority;
					// Any change in md5, description or priority clears both shown-finished flags.
					// With nothing stored, oldPri is -1, so a first update clears them unless its
					// priority is also -1.
					if ((oldMd5 != null && !oldMd5.equals(info_md5)) || (oldDes != null && !oldDes.equals(info_des)) || oldPri != info_pri) {
							PrefsUtils
									.putBoolean2(
											"pref.upgrade_show_finished",
											false).apply();
							PrefsUtils
									.putBoolean2(
											"pref.upgrade_notify_show_finished",
											false).apply();
					}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}
}
