/*
 * Holds one stranger record parsed from JSON. formJSONObject fills every field with the org.json
 * opt getters, so a missing key becomes an empty string, zero or false instead of an error.
 * fromJSONArray runs each array element through formJSONObject and keeps only the non-null
 * results. toString renders all five fields for logging.
 */
package com.dalvomex.im.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stranger Info.
 */
public class StrangerInfo implements Serializable {

    private String from;
    private String to;
    private long ts;
    private boolean online;
    private String id;

    /**
     * Returns null only for a null argument; any non-null object yields an instance, even one
     * holding none of the keys.
     */
    public static StrangerInfo formJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        StrangerInfo strangerInfo = new StrangerInfo();
        strangerInfo.setFrom(jsonObject.optString("from"));
        strangerInfo.setTo(jsonObject.optString("to"));
        strangerInfo.setTs(jsonObject.optLong("ts"));
        strangerInfo.setOnline(jsonObject.optBoolean("online"));
        strangerInfo.setId(jsonObject.optString("id"));
        return strangerInfo;
    }

    /**
     * A null or empty array returns the immutable Collections.emptyList(), so callers must not add
     * to it; otherwise a new list is presized to the array length.
     */
    public static List<StrangerInfo> fromJSONArray(JSONArray array) {
        if (null == array || array.length() == 0) {
            return Collections.emptyList();
        }
        int length = array.length();
        List<StrangerInfo> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // optJSONObject gives null for an element that is not an object, and formJSONObject
            // passes that null back, so such elements are dropped and the list can be shorter than
            // the array.
            final StrangerInfo strangerInfo = formJSONObject(array.optJSONObject(i));
            if (null != strangerInfo) {
                result.add(strangerInfo);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FriendInfo{");
        sb.append("id='").append(id).append('\'');
        sb.append(',').append("from='").append(from).append('\'');
        sb.append(", to='").append(to).append('\'');
        sb.append(", ts=").append(ts);
        sb.append(", online=").append(online);
        sb.append('}');
        return sb.toString();
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
