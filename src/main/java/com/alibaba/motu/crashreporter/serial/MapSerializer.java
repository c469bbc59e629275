/*
 * Turns a string-keyed map into bytes with Java object serialization. Callers fill the public
 * params map and then call toByteArray, which gives null instead of throwing.
 */
package com.alibaba.motu.crashreporter.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class MapSerializer {
    public Map<String, Object> params;

    public MapSerializer() {
        this.params = new HashMap();
    }

    /**
     * Returns null for a null or empty map and for any failure. A map holding a value that is not
     * Serializable makes writeObject throw, which also yields null.
     */
    public final byte[] toByteArray() {
        if (this.params != null && this.params.size() > 0) {
            try {
                byte[] serialize = serialize(this.params);
                if (serialize != null) {
                    return serialize;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * The object stream is closed before the bytes are read. Closing flushes its buffered data
     * into the byte stream, so the array holds the whole object graph.
     */
    private static byte[] serialize(Map map) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(map);
            objectOutputStream.close();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
