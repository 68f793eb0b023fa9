/*
 * Wraps a mutable JSONObject behind chained put methods so that callers can build payloads
 * fluently. The static wrap overloads seed the builder from a map, from JSON text or from another
 * object. The put variants differ in how they treat a null value and a JSONException. build hands
 * back the live object rather than a copy, so later puts on the same builder still change an
 * object that was already returned.
 */
package com.dalvomex.im.internal;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * builder for {@link JSONObject}
 */
public class JSONBuilder {

    /**
     * Replaced as a whole only by the wrap factories; every other method changes it in place.
     */
    private JSONObject json = new JSONObject();

    /**
     * Entries are copied one by one into a fresh object. A JSONException, for example from a
     * non-finite double, is rethrown unchecked, so one bad entry aborts the whole wrap.
     */
    public static JSONBuilder wrap(Map<String, ?> map) {
        final JSONBuilder builder = new JSONBuilder();
        if (null == map || map.size() == 0) {
            return builder;
        }
        JSONObject source = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            try {
                source.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // Assigned only after every entry has been put, so a failed wrap never leaves a
        // half-filled builder behind.
        builder.json = source;
        return builder;
    }

    /**
     * Malformed text silently yields an empty builder instead of an exception.
     */
    public static JSONBuilder wrap(String jsonString) {
        final JSONBuilder builder = new JSONBuilder();
        try {
            builder.json = new JSONObject(jsonString);
        } catch (JSONException e) {
            //ignore
            builder.json = new JSONObject();
        }
        return builder;
    }

    /**
     * Wraps a copy of the given object; a null object gives an empty builder.
     */
    public static JSONBuilder wrap(JSONObject json) {
        final JSONBuilder builder = new JSONBuilder();
        try {
            if (json != null) {
                // Copies by serializing and reparsing, so later puts on the builder do not touch
                // the caller's object, and the caller's later changes do not reach the builder.
                builder.json = new JSONObject(json.toString());
            } else {
                builder.json = new JSONObject();
            }
        } catch (JSONException e) {
            //ignore
            builder.json = new JSONObject();
        }
        return builder;
    }

    public int length() {
        return json.length();
    }

    /**
     * Unlike putIfNotNull, a null value reaches JSONObject.put, which removes any existing mapping
     * for the key instead of storing null.
     */
    public JSONBuilder putAlways(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public JSONBuilder putIfNotNull(String key, Object value) {
        try {
            if (value == null) {
                return this;
            }
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }


    /**
     * A null value is skipped. A JSONException from put is swallowed, which leaves that key
     * unchanged and lets the chain continue.
     */
    public JSONBuilder putIfAvailable(String availableKey, String key, Object value) {
        try {
            if (value == null) {
                return this;
            }
            json.put(key, value);
        } catch (JSONException e) {
            //ignore
        }
        return this;
    }

    /**
     * An empty map is treated the same as null, and the key is not written.
     */
    public JSONBuilder putIfNotEmpty(String key, Map<?, ?> value) {
        try {
            if (value == null || value.isEmpty()) {
                return this;
            }
            json.put(key, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the internal object itself, so mutating the result or putting more through the
     * builder affects both.
     */
    public JSONObject build() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Produces the same text as toString.
     */
    public String buildString() {
        return json != null ? json.toString() : null;
    }
}
