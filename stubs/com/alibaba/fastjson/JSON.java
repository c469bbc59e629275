package com.alibaba.fastjson;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Stand-in for Alibaba fastjson's JSON (the maker's own library, not fetched): parsing hands on to
 * org.json and the result is turned into this package's JSONObject / JSONArray.
 */
public abstract class JSON {

    /** Parses an object; null for null or empty text or text that is not an object. */
    public static JSONObject parseObject(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            Object v = wrap(new JSONTokener(text).nextValue());
            return v instanceof JSONObject ? (JSONObject) v : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A collection class is filled from a JSON array, JSONObject from an object. */
    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            Object v = wrap(new JSONTokener(text).nextValue());
            if (Collection.class.isAssignableFrom(clazz) && v instanceof JSONArray) {
                Collection<Object> c = (Collection<Object>) clazz.newInstance();
                c.addAll((JSONArray) v);
                return (T) c;
            }
            return clazz.cast(v);
        } catch (Exception e) {
            return null;
        }
    }

    static Object wrap(Object v) {
        if (v instanceof org.json.JSONObject) {
            org.json.JSONObject o = (org.json.JSONObject) v;
            JSONObject r = new JSONObject();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                r.put(k, wrap(o.opt(k)));
            }
            return r;
        }
        if (v instanceof org.json.JSONArray) {
            org.json.JSONArray a = (org.json.JSONArray) v;
            JSONArray r = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                r.add(wrap(a.opt(i)));
            }
            return r;
        }
        return v == org.json.JSONObject.NULL ? null : v;
    }

    static Object unwrap(Object v) {
        if (v instanceof JSONObject) {
            org.json.JSONObject o = new org.json.JSONObject();
            for (java.util.Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                try {
                    o.put(e.getKey(), e.getValue() == null ? org.json.JSONObject.NULL : unwrap(e.getValue()));
                } catch (JSONException ignored) {
                }
            }
            return o;
        }
        if (v instanceof JSONArray) {
            org.json.JSONArray a = new org.json.JSONArray();
            for (Object x : (JSONArray) v) {
                a.put(x == null ? org.json.JSONObject.NULL : unwrap(x));
            }
            return a;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            a.addAll((Collection<?>) v);
            return unwrap(a);
        }
        return v;
    }
}
