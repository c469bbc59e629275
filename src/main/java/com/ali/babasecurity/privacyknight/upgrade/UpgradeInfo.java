/*
 * Holds upgrade details parsed from JSON and compares dotted version strings by packing each into
 * one integer. fromJson fills only the fields it reads, leaving versionCode at 0 and forceUpdate
 * false, and compareVersion works from versionName.
 */
package com.ali.babasecurity.privacyknight.upgrade;

import android.text.TextUtils;

import org.json.JSONObject;

import com.ali.babasecurity.dispatch.model.StatusResponse;

/**
 * upgrade信息
 */
public final class UpgradeInfo extends StatusResponse {

    public String description = "";
    public String extraInfo;
    private int versionCode = 0;
    public String versionName = "";
    public String downloadUrl = "";
    private boolean forceUpdate = false;
    public long size = 0;
    public String md5 = "";
    public int priority = 0;

    public static UpgradeInfo fromJson(JSONObject jsonObject) {
        UpgradeInfo info = new UpgradeInfo();
        // optString and optLong give an empty string or 0 for missing keys.
        info.description = jsonObject.optString("info");
        info.extraInfo = jsonObject.optString("info2");
        info.size = jsonObject.optLong("size");
        info.versionName = jsonObject.optString("version");
        info.downloadUrl = jsonObject.optString("url");
        info.md5 = jsonObject.optString("md5");
        info.priority = jsonObject.optInt("pri");
        info.versionCode = 0;
        return info;
    }

    /**
     * 比较版本号
     */
    public final int compareVersion(String newVersion) {
        int result = 0;
        // Returns 1, -1 or 0 as this versionName packs higher than, lower than or equal to
        // newVersion.
        int current = versionToInt(this.versionName);
        int other = versionToInt(newVersion);
        if (current > other) {
            result = 1;
        } else if (current < other) {
            result = -1;
        }

        return result;
    }

    /**
     * 将版本号字符串转换为整数
     */
    private static int versionToInt(String version) {
        int value = 0;

        try {
            // A null version throws here and, like a non-numeric part, is caught and becomes 0.
            String[] parts = version.split("\\.");
            if(parts.length > 0) {
                int[] numbers = new int[parts.length];

                for(int i = 0; i < parts.length; ++i) {
                    if(!TextUtils.isEmpty(parts[i])) {
                        numbers[i] = Integer.parseInt(parts[i]);
                    } else {
                        numbers[i] = 0;
                    }
                }

                // The weights are 1000000, 10000, 100, 1 and then 0, so "1.2.3" gives 1000000 +
                // 20000 + 300 = 1020300. A part of 100 or more spills into the previous slot, and
                // a fifth part is ignored.
                int weight = 1000000;

                for(int i = 0; i < numbers.length; ++i) {
                    value += numbers[i] * weight;
                    weight /= 100;
                }
            }
        } catch (Exception e) {
            value = 0;
        }

        return value;
    }

    @Override
    public final String toString() {
        return "DpVersionInfo [description=" + this.description + ", versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", downloadUrl=" + this.downloadUrl + ", forceUpdate=" + this.forceUpdate + ", size=" + this.size + ", md5=" + this.md5 + ", pri=" + this.priority + "]";
    }
}
