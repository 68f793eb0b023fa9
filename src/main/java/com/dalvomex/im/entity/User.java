/*
 * Parses a user entry from JSON: formJSONObject needs an "id" string and also reads the online
 * flag, the type and an optional nested "recent" object, which it hands to
 * MessageHistory.formJSONObject. fromJSONArray applies formJSONObject to each element and drops
 * the elements that fail, so the returned list holds only users that have an id.
 */
package com.dalvomex.im.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    private String id;
    private boolean online;
    private MessageHistory messageHistory;
    private int type;

    public static User formJSONObject(JSONObject json) {
        if (null == json) {
            return null;
        }
        try {
            User user = new User();
            // getString throws JSONException when "id" is missing, and the catch turns that into a
            // null return, so a User is only built when the id is present.
            user.setId(json.getString("id"));
            user.setOnline(json.optBoolean("online"));
            // has() is true even when "recent" holds a non-object value; optJSONObject then gives
            // null, and MessageHistory.formJSONObject receives null. Without the key,
            // messageHistory stays null.
            if (json.has("recent")) {
                JSONObject recent = json.optJSONObject("recent");
                user.setMessageHistory(MessageHistory.formJSONObject(recent));
            }
            // A missing or non-numeric "type" gives 0.
            user.setType(json.optInt("type"));
            return user;
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<User> fromJSONArray(JSONArray array) {
        if (null == array || array.length() == 0) {
            return Collections.emptyList();
        }
        int length = array.length();
        List<User> result = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Elements that are not objects or that lack "id" come back null and are skipped.
            final User user = formJSONObject(array.optJSONObject(i));
            if (null != user) {
                result.add(user);
            }
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public MessageHistory getMessageHistory() {
        return messageHistory;
    }

    public void setMessageHistory(MessageHistory messageHistory) {
        this.messageHistory = messageHistory;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Friend{");
        sb.append("id='").append(id).append('\'');
        sb.append(", online=").append(online);
        sb.append(", messageHistory=").append(messageHistory);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
