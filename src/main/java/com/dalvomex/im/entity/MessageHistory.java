/*
 * Represents one stored message as the server reports it in history lists and in the recent field
 * of friends, strangers and groups. It parses single objects and arrays, and toMessage converts an
 * entry into a Message.
 */
package com.dalvomex.im.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHistory implements Serializable {
    private MessageContent content;
    private long ts;
    private String speaker;
    private String remark;

    public static List<MessageHistory> fromJSONArray(JSONArray jsonArray) {
        // Null or empty input returns the immutable empty list; entries that are not objects or
        // that fail to parse are dropped.
        if (null == jsonArray || jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        int l = jsonArray.length();
        List<MessageHistory> histories = new ArrayList<>(l);
        for (int i = 0; i < l; i++) {
            MessageHistory ele = formJSONObject(jsonArray.optJSONObject(i));
            if (null != ele) {
                histories.add(ele);
            }
        }
        return histories;
    }

    /**
     * speaker and content are required, and a failure on either returns null. A content object
     * lacking media or body still yields a history, with null content. A missing remark becomes
     * the empty string, not null as in Message.
     */
    public static MessageHistory formJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        try {
            MessageHistory history = new MessageHistory();
            history.setSpeaker(jsonObject.getString(EntityFields.SPEAKER));
            history.setTs(jsonObject.optLong(EntityFields.TS));
            history.setContent(MessageContent.formJSONObject(jsonObject.getJSONObject(EntityFields.CONTENT)));
            history.setRemark(jsonObject.optString(EntityFields.REMARK));
            return history;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * The sender source gets only the speaker id and the receiver gets only a type. Both end up
     * with type TYPE_FRIEND, the int default 0, so fromFriend() is true for each. The content
     * object is shared, not copied.
     */
    public Message toMessage() {
        Message message = new Message();
        message.setTs(ts);
        message.setContent(content);
        MessageSource f = new MessageSource();
        f.setId(speaker);
        MessageSource t = new MessageSource();
        t.setType(MessageSource.TYPE_FRIEND);
        message.setFrom(f);
        message.setTo(t);
        message.setRemark(remark);
        return message;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MessageHistory{");
        sb.append("content=").append(content);
        sb.append(", ts=").append(ts);
        sb.append(", remark=").append(remark);
        sb.append(", speaker='").append(speaker).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getSpeaker() {
        return speaker;
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
