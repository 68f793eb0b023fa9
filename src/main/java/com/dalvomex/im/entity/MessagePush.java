/*
 * Carries the push notification settings for one message: an enable flag plus optional prefix,
 * overwrite and suffix texts. formJSONObject reads it from JSON, and toJSONObject writes it,
 * always emitting all four keys.
 */
package com.dalvomex.im.entity;

import com.dalvomex.im.internal.JSONBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePush implements Serializable {
    /**
     * Defaults to true, so a freshly built message has push on until disablePush is called.
     */
    private boolean enable = true;
    private String prefix;
    private String overwrite;
    private String suffix;

    /**
     * enable is required: getBoolean throws when it is missing or not a boolean, and the whole
     * result becomes null. The three texts are optional and are read only when their key is
     * present; otherwise they are null.
     */
    public static MessagePush formJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        try {
            MessagePush push = new MessagePush();
            push.setEnable(jsonObject.getBoolean(EntityFields.ENABLE));
            push.setPrefix(jsonObject.has(EntityFields.PREFIX) ? jsonObject.getString(EntityFields.PREFIX) : null);
            push.setOverwrite(jsonObject.has(EntityFields.OVERWRITE) ? jsonObject.getString(EntityFields.OVERWRITE) : null);
            push.setSuffix(jsonObject.has(EntityFields.SUFFIX) ? jsonObject.getString(EntityFields.SUFFIX) : null);
            return push;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null texts are still handed to putAlways, so each output carries the same four keys.
     */
    public JSONObject toJSONObject() {
        JSONBuilder jsonBuilder = new JSONBuilder();
        return jsonBuilder
                .putAlways(EntityFields.ENABLE, enable)
                .putAlways(EntityFields.PREFIX, prefix)
                .putAlways(EntityFields.OVERWRITE, overwrite)
                .putAlways(EntityFields.SUFFIX, suffix)
                .build();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(String overwrite) {
        this.overwrite = overwrite;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MessagePush{");
        sb.append("enable=").append(enable);
        sb.append("prefix=").append(prefix);
        sb.append("overwrite=").append(overwrite);
        sb.append(", suffix='").append(suffix).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
