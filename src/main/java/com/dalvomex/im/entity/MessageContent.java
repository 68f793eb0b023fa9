/*
 * Holds a message's media kind and body, parsing it from JSON and writing it back under the same
 * media and body keys. Media is an int from MEDIA_TEXT to MEDIA_VIDEO, 0 to 3; for kinds other
 * than text, the builder stores the media string it is given in body.
 */
package com.dalvomex.im.entity;

import com.dalvomex.im.internal.JSONBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContent implements Serializable {
    public static final int MEDIA_TEXT = 0;
    public static final int MEDIA_IMAGE = 1;
    public static final int MEDIA_AUDIO = 2;
    public static final int MEDIA_VIDEO = 3;
    private int media;
    private String body;


    /**
     * Both keys are required: a missing or non-numeric media, or a missing body, makes the getter
     * throw and the result null.
     */
    public static MessageContent formJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        try {
            MessageContent messageContent = new MessageContent();
            messageContent.setMedia(jsonObject.getInt(EntityFields.MEDIA));
            messageContent.setBody(jsonObject.getString(EntityFields.BODY));
            return messageContent;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Both keys are written with putAlways, matching parsing, which needs both.
     */
    public JSONObject toJSONObject() {
        JSONBuilder jsonBuilder = new JSONBuilder();
        return jsonBuilder
                .putAlways(EntityFields.MEDIA, media)
                .putAlways(EntityFields.BODY, body)
                .build();
    }

    public int getMedia() {
        return media;
    }

    public void setMedia(int media) {
        this.media = media;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MessageContent{");
        sb.append("media=").append(media);
        sb.append(", body='").append(body).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
