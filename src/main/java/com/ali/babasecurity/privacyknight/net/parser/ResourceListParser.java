/*
 * Builds a ResourceList from a reply whose list array describes downloadable resources. The base
 * parser's applyStatus gets the reply and the list first, and then each array entry becomes one
 * ResourceItem. A null reply or a missing array gives an empty list.
 */
package com.ali.babasecurity.privacyknight.net.parser;

import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.privacyknight.net.model.ResourceList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceListParser extends ResponseParser {

    public ResourceListParser() {
    }

    @Override
    public final ResponseBase parseResponse(JSONObject response) {
        ResourceList list = new ResourceList();
        if (response != null) {
            applyStatus(response, list);
            JSONArray array = response.optJSONArray("list");
            if (array != null) {
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    // optString gives an object entry as its JSON text and leaves a string entry
                    // as it is, so entries sent as objects and entries sent as JSON-encoded
                    // strings both parse.
                    String itemJson = array.optString(i);
                    JSONObject object = null;
                    try {
                        object = new JSONObject(itemJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object != null) {
                        // Missing numbers default to 0 and missing strings to empty: an entry
                        // holding only id 7 yields id 7, size 0, and an empty link, name and
                        // label.
                        int id = object.optInt("id");
                        int size_bytes = object.optInt("size");//占用空间
                        String download_link = object.optString("download_link");//下载地址
                        String preview_image_path = object.optString("preview_image_path");//图片地址
                        long publish_time = object.optLong("publish_time");//publish time
                        String country = object.optString("country");
                        String linuage = object.optString("language");
                        String lebel = object.optString("label");
                        String name = object.optString("name");
                        boolean encoded = object.optBoolean("encoded");
                        // The argument order differs from the read order: name comes before
                        // country, language and label, and publish time and encoded come last.
                        ResourceList.ResourceItem item = new ResourceList.ResourceItem(id, size_bytes, download_link,
                                preview_image_path, name, country, linuage, lebel, publish_time, encoded);
                        list.items.add(item);
                    }
                }
            }
        }

        return list;
    }
}
