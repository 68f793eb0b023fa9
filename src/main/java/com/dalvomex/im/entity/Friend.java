/*
 * Turns one server JSON object, or an array of them, into a Friend holding an id, an online flag,
 * a type number and an optional latest message. formJSONObject does the work for each object and
 * hands the nested recent object to MessageHistory. fromJSONArray loops over an array and keeps
 * only the entries that parse. Nothing is written back to JSON here.
 */
package com.dalvomex.im.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend implements Serializable {
    private String id;
    private boolean online;
    private MessageHistory messageHistory;
    private int type;

    /**
     * Only the id is required: getString throws when it is absent, and the catch turns that into
     * null. A missing online becomes false and a missing type becomes 0.
     */
    public static Friend formJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        try {
            Friend friend = new Friend();
            friend.setId(jsonObject.getString(EntityFields.ID));
            friend.setOnline(jsonObject.optBoolean(EntityFields.ONLINE));
            // A recent key whose value is not an object, or whose history lacks speaker or
            // content, leaves messageHistory null rather than failing the friend.
            if (jsonObject.has(EntityFields.RECENT)) {
                friend.setMessageHistory(MessageHistory.formJSONObject(jsonObject.optJSONObject(EntityFields.RECENT)));
            }
            friend.setType(jsonObject.optInt(EntityFields.TYPE));
            return friend;
        } catch (JSONException exception) {
            return null;
        }
    }

    public static List<Friend> fromJSONArray(JSONArray jsonArray) {
        // A null or empty array gives the shared immutable empty list, so callers must not add to
        // the result.
        if (null == jsonArray || jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        int l = jsonArray.length();
        List<Friend> friends = new ArrayList<>(l);
        for (int i = 0; i < l; i++) {
            JSONObject ele = jsonArray.optJSONObject(i);
            Friend f = formJSONObject(ele);
            if (null != f) {
                friends.add(f);
            }
        }
        return friends;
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
