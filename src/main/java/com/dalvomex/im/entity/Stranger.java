/*
 * Turns server JSON into a Stranger holding an id, an online flag and an optional most recent
 * message, and turns an array of such objects into a list. It parses the same way as Friend,
 * except that no type is read.
 */
package com.dalvomex.im.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stranger implements Serializable {
    private String id;
    private boolean online;
    private MessageHistory messageHistory;

    /**
     * The id is required, so a missing one makes getString throw and the method return null;
     * online defaults to false.
     */
    public static Stranger formJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        try {
            Stranger stranger = new Stranger();
            stranger.setId(jsonObject.getString(EntityFields.ID));
            stranger.setOnline(jsonObject.optBoolean(EntityFields.ONLINE));
            // A recent value that is not an object, or that lacks speaker or content, leaves
            // messageHistory null without dropping the stranger.
            if (jsonObject.has(EntityFields.RECENT)) {
                stranger.setMessageHistory(MessageHistory.formJSONObject(jsonObject.optJSONObject(EntityFields.RECENT)));
            }
            return stranger;
        } catch (JSONException exception) {
            return null;
        }
    }

    public static List<Stranger> fromJSONArray(JSONArray jsonArray) {
        // Null or empty input returns the immutable empty list.
        if (null == jsonArray || jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        int l = jsonArray.length();
        List<Stranger> strangers = new ArrayList<>(l);
        for (int i = 0; i < l; i++) {
            JSONObject ele = jsonArray.optJSONObject(i);
            // Elements that are not objects reach formJSONObject as null and come back null, so
            // they are filtered out along with entries missing an id.
            Stranger stranger = formJSONObject(ele);
            if (null != stranger) {
                strangers.add(stranger);
            }
        }
        return strangers;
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

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Stranger{");
        sb.append("id='").append(id).append('\'');
        sb.append(", online=").append(online);
        sb.append(", messageHistory=").append(messageHistory);
        sb.append('}');
        return sb.toString();
    }
}
