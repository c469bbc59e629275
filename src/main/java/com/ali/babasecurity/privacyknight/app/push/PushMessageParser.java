/*
 * Turns a push message JSON string into a PushMessageEntity, or returns null if parsing fails.
 */
package com.ali.babasecurity.privacyknight.app.push;

import com.ali.babasecurity.log.LogUtil;

import org.json.JSONObject;

public final class PushMessageParser {

    public static PushMessageEntity parse(String message) {
        PushMessageEntity pushMessageEntity;
        try {
            pushMessageEntity = new PushMessageEntity();
            JSONObject json = new JSONObject(message);
            // Top-level keys supply ticker, text, title and url, and optString returns "" for a
            // missing key; messageId, toPage and hasPublished are never set here and keep their
            // defaults.
            pushMessageEntity.ticker = json.optString("ticker");
            pushMessageEntity.text = json.optString("text");
            pushMessageEntity.title = json.optString("title");
            pushMessageEntity.url = json.optString("url");
            JSONObject exts = json.optJSONObject("exts");
            // A missing exts object makes optJSONObject return null, so this call throws and the
            // catch returns null; a numeric key missing inside exts gives 0, not -1.
            pushMessageEntity.category = exts.optInt("category");
            pushMessageEntity.jump = exts.optInt("jump");
            pushMessageEntity.function = exts.optInt("function");
            pushMessageEntity.image1 = exts.optString("image1");
            pushMessageEntity.image2 = exts.optString("image2");
            pushMessageEntity.image3 = exts.optString("image3");
        } catch (Exception e) {
            LogUtil.warn("PushMessageParser", e.getMessage());
            // Invalid JSON and a missing exts both end here, so callers must check the result for
            // null.
            pushMessageEntity = null;
        }
        return pushMessageEntity;
    }
}
