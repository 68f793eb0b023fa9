/*
 * Maps a JSON object carrying from, to, ts and online into a FriendInfo, and an array of such
 * objects into a list. Its toString lists all four fields.
 */
package com.dalvomex.im.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendInfo implements Serializable {
    private String from;
    private String to;
    private long ts;
    private boolean online;

    /**
     * Every read is an opt call, which does not throw, so any non-null input yields an object:
     * missing from or to become the empty string, a missing ts becomes 0 and a missing online
     * becomes false.
     */
    public static FriendInfo formJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        FriendInfo info = new FriendInfo();
        info.setFrom(jsonObject.optString(EntityFields.FROM));
        info.setTo(jsonObject.optString(EntityFields.TO));
        info.setTs(jsonObject.optLong(EntityFields.TS));
        info.setOnline(jsonObject.optBoolean(EntityFields.ONLINE));
        return info;
    }

    public static List<FriendInfo> fromJSONArray(JSONArray jsonArray) {
        // Null or empty input returns the immutable empty list.
        if (null == jsonArray || jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        int l = jsonArray.length();
        List<FriendInfo> objects = new ArrayList<>(l);
        for (int i = 0; i < l; i++) {
            // Because formJSONObject returns null only for null input, the check drops just the
            // elements that are not JSON objects; for [{}, 5] the list holds one FriendInfo with
            // empty fields.
            FriendInfo friendInfo = formJSONObject(jsonArray.optJSONObject(i));
            if (null != friendInfo) {
                objects.add(friendInfo);
            }
        }
        return objects;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FriendInfo{");
        sb.append("from='").append(from).append('\'');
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
}
