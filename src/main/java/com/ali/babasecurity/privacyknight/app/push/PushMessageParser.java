package com.ali.babasecurity.privacyknight.app.push;

import com.ali.babasecurity.log.LogUtil;

import org.json.JSONObject;

public final class PushMessageParser {

    /**
     * Returns null on any failure, including malformed JSON or a missing or non-object "exts".
     */
    public static PushMessageEntity parse(String str) {
        PushMessageEntity pushMessageEntity;
        try {
            pushMessageEntity = new PushMessageEntity();
            JSONObject jSONObject = new JSONObject(str);
            // optString returns "" for a missing key. messageId and toPage are never read here and
            // keep their defaults.
            pushMessageEntity.ticker = jSONObject.optString("ticker");
            pushMessageEntity.text = jSONObject.optString("text");
            pushMessageEntity.title = jSONObject.optString("title");
            pushMessageEntity.url = jSONObject.optString("url");
            JSONObject optJSONObject = jSONObject.optJSONObject("exts");
            // optInt returns 0 for a missing key, so an absent category becomes 0 rather than the
            // entity default of -1.
            pushMessageEntity.category = optJSONObject.optInt("category");
            pushMessageEntity.jump = optJSONObject.optInt("jump");
            pushMessageEntity.function = optJSONObject.optInt("function");
            pushMessageEntity.image1 = optJSONObject.optString("image1");
            pushMessageEntity.image2 = optJSONObject.optString("image2");
            pushMessageEntity.image3 = optJSONObject.optString("image3");
        } catch (Exception e) {
            LogUtil.warn("PushMessageParser", e.getMessage());
            pushMessageEntity = null;
        }
        return pushMessageEntity;
    }
}
