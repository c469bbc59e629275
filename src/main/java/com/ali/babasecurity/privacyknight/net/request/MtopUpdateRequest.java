/*
 * Builds a signed GET to the gateway's update list API. A JSON object describing the device and
 * app, a timestamp in seconds and a signature from the security SDK's signature component go into
 * the headers and parameters, and UpgradeParser handles the reply. The signature component is
 * fetched once and cached on the UpgradeHelper singleton.
 */
package com.ali.babasecurity.privacyknight.net.request;

import android.content.Context;
import android.os.Build;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.net.parser.UpgradeParser;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeHelper;
import com.ali.babasecurity.util.DeviceUtils;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MtopUpdateRequest extends HttpRequest {
	public MtopUpdateRequest(Context context) {
		super(context);

		if (context == null) {
			// With a null context, only the base class settings apply: no method, url, headers or
			// parser are set here.
			return;
		}

		method = "GET";

		String language = context.getResources().getConfiguration().locale.getLanguage();

		JSONObject data = new JSONObject();
		try {
			data.put("androidVersion", "" + Build.VERSION.SDK_INT);
			data.put("group", "privacyknight_android");
			data.put("name", DeviceUtils.getChannel(PrivacyShieldApplication.getInstance()));
			data.put("version", DeviceUtils.getAppVersionName(context));
			// netStatus is always sent as the fixed string 10.
			data.put("netStatus", "10");
			data.put("locale", language);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// One timestamp in whole seconds serves both as the signed TIME value and as the m-t
		// header, so the two always match.
		String time = String.valueOf(System.currentTimeMillis() / 1000l);
		UpgradeHelper helper = UpgradeHelper.getInstance();
		String dataStr = data.toString();
		// Created on first use and reused by later requests.
		if (helper.signatureComponent == null) {
			helper.signatureComponent = SecurityGuardManager.getInstance(PrivacyShieldApplication.getInstance())
					.getSecureSignatureComp();
		}
		String sign;
		// Signing needs both the component and an app key. Without them, the m-sign header gets
		// null.
		if (helper.signatureComponent != null && AppConfig.appKey.get() != null) {
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("ECODE", "");
			paramMap.put("DATA", dataStr);
			paramMap.put("TIME", time);
			paramMap.put("API", "mtop.atlas.getBaseUpdateList");
			paramMap.put("V", "1.0");
			paramMap.put("SID", "");
			paramMap.put("TTID", "");
			paramMap.put("DEVICEID", "");
			paramMap.put("LAT", "");
			paramMap.put("LNG", "");
			SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
			paramContext.paramMap = paramMap;
			paramContext.requestType = 4;
			if (AppConfig.appKey.get() != null) {
				byte[] appKeyBytes = AppConfig.appKey.get().getBytes();
				// An empty app key is not signed and leaves sign as null.
				if (appKeyBytes.length == 0) {
					sign = null;
				} else {
					paramContext.appKey = new String(appKeyBytes);
					sign = helper.signatureComponent.signRequest(paramContext);
				}
			} else {
				sign = helper.signatureComponent.signRequest(paramContext);
			}
		} else {
			sign = null;
		}

		addHeader("m-sign", sign);
		addHeader("m-pv", "4.0");
		addHeader("m-t", time);
		addHeader("m-appkey", AppConfig.appKey.get());

		// For a gateway G, the url becomes G/gw/mtop.atlas.getBaseUpdateList/1.0/.
		String mUrl = AppConfig.gateway.get() + "/gw/mtop.atlas.getBaseUpdateList", mVer = "1.0";
		url = mUrl + "/" + mVer + "/";

		// params may still be null at this point, so a map is made first. The data goes in as a
		// JSONObject rather than as text, ahead of the type parameter.
		if (params == null) {
			params = new LinkedHashMap<String, Object>(5);
		}
		params.put("data", data);
		addParam("type", "json");

		responseParser = new UpgradeParser();
	}

	/** 强制开启 */
	@Override
	public final boolean isEnabled() {
		return true;
	}
}
