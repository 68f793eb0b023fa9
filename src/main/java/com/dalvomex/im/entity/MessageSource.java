/*
 * Identifies one end of a message by an id plus an int type code from TYPE_FRIEND to
 * TYPE_STRANGER, 0 to 4, with an optional gid. It parses from and serializes to JSON, and the
 * from* predicates test the type against the constants.
 */
package com.dalvomex.im.entity;

import com.dalvomex.im.internal.JSONBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSource implements Serializable {
    public static final int TYPE_FRIEND = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_ROOM = 2;
    public static final int TYPE_PASSENGER = 3;
    public static final int TYPE_STRANGER = 4;
    private String id;
    private int type;
    private String gid;

    /**
     * Only id is required. A missing type reads as 0, which is TYPE_FRIEND, and a missing gid
     * becomes the empty string rather than null.
     */
    public static MessageSource fromJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }

        try {
            MessageSource messageSource = new MessageSource();
            messageSource.setId(jsonObject.getString(EntityFields.ID));
            messageSource.setType(jsonObject.optInt(EntityFields.TYPE));
            messageSource.setGid(jsonObject.optString(EntityFields.GID));
            return messageSource;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * id and type are always written. gid goes through putIfNotNull, but after parsing it is never
     * null, since a missing key gives the empty string.
     */
    public JSONObject toJSONObject() {
        JSONBuilder jsonBuilder = new JSONBuilder();
        return jsonBuilder
                .putAlways(EntityFields.ID, id)
                .putAlways(EntityFields.TYPE, type)
                .putIfNotNull(EntityFields.GID, gid)
                .build();
    }

    /**
     * Each predicate compares the raw type, so an unknown code returns false from all of them; no
     * predicate checks TYPE_PASSENGER.
     */
    public boolean fromGroup() {
        return type == TYPE_GROUP;
    }

    public boolean fromFriend() {
        return type == TYPE_FRIEND;
    }

    public boolean fromRoom() {
        return type == TYPE_ROOM;
    }

    public boolean fromStranger() {
        return type == TYPE_STRANGER;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MessageSource{");
        sb.append("id='").append(id).append('\'');
        sb.append(", type=").append(type);
        sb.append(", gid='").append(gid).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
