/*
 * Picks the splash screen settings for this install's channel and for the screen density. The
 * density is read once in the constructor. findSplashConfig walks the config array and passes the
 * first entry whose splash_channel list holds the device channel to parseSplashConfig, which fills
 * a SplashConfig and picks one image URL. Null is returned when nothing matches or parsing fails.
 */
package com.ali.babasecurity.privacyknight.net.parser;

import android.content.Context;
import android.util.DisplayMetrics;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.net.model.SplashConfig;
import com.ali.babasecurity.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SplashConfigParser extends ResponseParser {

    /**
     * Kept so the device channel can be looked up during parsing.
     */
    private Context context;
    private int densityDpi;

    public SplashConfigParser(Context context) {
        this.context = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        densityDpi = dm.densityDpi;
    }

    @Override
    public final ResponseBase parseResponse(JSONObject response) {
        return findSplashConfig(response);
    }

    private SplashConfig findSplashConfig(JSONObject object) {
        try {
            JSONArray array = object.optJSONArray("config");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject configJson = array.optJSONObject(i);
                    if (configJson != null) {
                        JSONArray channelArray = configJson.optJSONArray("splash_channel");
                        if (channelArray != null) {
                            for (int j = 0; j < channelArray.length(); j++) {
                                // Channels are compared as exact strings, and the first matching
                                // config wins even if a later one lists the same channel.
                                if (DeviceUtils.getChannel(context).equals(channelArray.optString(j))) {
                                    return parseSplashConfig(configJson);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as one from a null reply, is logged and falls through to null.
            e.printStackTrace();
        }

        return null;
    }

    private SplashConfig parseSplashConfig(JSONObject object) {
        SplashConfig config = null;

        try {
            config = new SplashConfig();
            // When absent, showTime defaults to 3 and displayOnce to true.
            config.showTime = object.optInt("splash_showtime", 3);
            config.displayOnce = object.optBoolean("splash_display_once", true);
            config.start = object.optString("splash_start");
            config.end = object.optString("splash_end");

            // 按屏幕密度选择启动图尺寸
            if (densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
                config.imageUrl = object.getString("splash_480_800");
            } else if (densityDpi >= DisplayMetrics.DENSITY_MEDIUM
                    && densityDpi < DisplayMetrics.DENSITY_HIGH) {
                config.imageUrl = object.getString("splash_540_960");
            } else if (densityDpi >= DisplayMetrics.DENSITY_HIGH
                    && densityDpi < 360) {
                config.imageUrl = object.getString("splash_720_1280");
            } else {
                config.imageUrl = object.getString("splash_1080_1920");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            config = null;
        }

        return config;
    }
}
