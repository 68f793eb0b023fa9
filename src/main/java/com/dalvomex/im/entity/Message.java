/*
 * Models one chat message: content, timestamp, sender and receiver sources, push settings and a
 * remark. fromJSONObject builds it from server JSON. fromPushIntent builds it from a push Intent
 * by parsing a JSON string extra and delegating to fromJSONObject. toJSONObject turns it back into
 * JSON. Each nested part parses and serializes itself through its own class.
 */
package com.dalvomex.im.entity;

import android.content.Intent;

import com.dalvomex.im.internal.JSONBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
    private MessageContent content;
    private long ts;
    private MessageSource from;
    private MessageSource to;
    private MessagePush push;
    private String remark;

    public Message() {

    }

    /**
     * Leaves from and ts unset; MessageBuilder calls this with a receiver, push settings, a remark
     * and content.
     */
    public Message(MessageSource to, MessagePush push, String remark, MessageContent content) {
        this.to = to;
        this.push = push;
        this.remark = remark;
        this.content = content;
    }

    /**
     * Every field is optional: a missing or malformed part gives null, ts defaults to 0 and remark
     * stays null through its explicit default, so a non-null input always yields a Message.
     */
    public static Message fromJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        Message message = new Message();
        message.setTs(jsonObject.optLong(EntityFields.TS));
        message.setFrom(MessageSource.fromJSONObject(jsonObject.optJSONObject(EntityFields.FROM)));
        message.setTo(MessageSource.fromJSONObject(jsonObject.optJSONObject(EntityFields.TO)));
        message.setContent(MessageContent.formJSONObject(jsonObject.optJSONObject(EntityFields.CONTENT)));
        message.setPush(MessagePush.formJSONObject(jsonObject.optJSONObject(EntityFields.PUSH)));
        message.setRemark(jsonObject.optString(EntityFields.REMARK, null));
        return message;
    }

    public static Message fromPushIntent(Intent intent) {
        // The intent must be non-null. Without a parrot extra, or with text that is not valid
        // JSON, the result is null.
        if (!intent.hasExtra("parrot")) {
            return null;
        }
        String parrotJSON = intent.getStringExtra("parrot");
        try {
            return Message.fromJSONObject(new JSONObject(parrotJSON));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * content and push are dereferenced unconditionally, so both must be set, while to, from and
     * remark may be null. ts is never written.
     */
    public JSONObject toJSONObject() {
        JSONBuilder jsonBuilder = new JSONBuilder();
        return jsonBuilder
                .putIfNotNull(EntityFields.TO, null == to ? null : to.toJSONObject())
                .putIfNotNull(EntityFields.FROM, null == from ? null : from.toJSONObject())
                .putAlways(EntityFields.CONTENT, content.toJSONObject())
                .putAlways(EntityFields.PUSH, push.toJSONObject())
                .putIfNotNull(EntityFields.REMARK, remark)
                .build();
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

    public MessageSource getFrom() {
        return from;
    }

    public void setFrom(MessageSource from) {
        this.from = from;
    }

    public MessageSource getTo() {
        return to;
    }

    public void setTo(MessageSource to) {
        this.to = to;
    }

    public MessagePush getPush() {
        return push;
    }

    public void setPush(MessagePush push) {
        this.push = push;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Message{");
        sb.append("content=").append(content);
        sb.append(", ts=").append(ts);
        sb.append(", from=").append(from);
        sb.append(", to=").append(to);
        sb.append(", push=").append(push);
        sb.append(", remark=").append(remark);
        sb.append('}');
        return sb.toString();
    }
}
