package com.alibaba.fastjson;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for fastjson's JSONObject: a Map whose nested objects and arrays are JSONObject /
 * JSONArray. The boxed getters (getInteger, getLong, getBoolean) return null for a missing key;
 * getIntValue returns 0. toString() is the JSON text (through org.json).
 */
public class JSONObject extends JSON implements Map<String, Object> {
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    public Integer getInteger(String key) {
        Object v = map.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = v.toString().trim();
        return s.length() == 0 ? null : Integer.valueOf(s);
    }

    public int getIntValue(String key) {
        Integer v = getInteger(key);
        return v == null ? 0 : v;
    }

    public Long getLong(String key) {
        Object v = map.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.length() == 0 ? null : Long.valueOf(s);
    }

    public Boolean getBoolean(String key) {
        Object v = map.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() == 1;
        }
        String s = v.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public String getString(String key) {
        return TypeUtils.castToString(map.get(key));
    }

    public JSONObject getJSONObject(String key) {
        Object v = map.get(key);
        if (v instanceof JSONObject || v == null) {
            return (JSONObject) v;
        }
        return v instanceof String ? parseObject((String) v) : null;
    }

    public JSONArray getJSONArray(String key) {
        Object v = map.get(key);
        if (v instanceof JSONArray || v == null) {
            return (JSONArray) v;
        }
        return v instanceof String ? parseObject((String) v, JSONArray.class) : null;
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public void putAll(Map<? extends String, ?> m) {
        map.putAll(m);
    }

    public void clear() {
        map.clear();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Collection<Object> values() {
        return map.values();
    }

    public Set<Map.Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONObject && map.equals(((JSONObject) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return unwrap(this).toString();
    }
}
