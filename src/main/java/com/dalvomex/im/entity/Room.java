/*
 * Represents a chat room parsed from server JSON: id, name, member ids, a timestamp and a
 * free-form attributes object. fromJSONArray builds lists through fromJSONObject, and toJSONObject
 * writes only name and members back. writeObject and readObject carry the transient attributes
 * through Java serialization as text, so the two hooks must keep their write and read order in
 * step.
 */
package com.dalvomex.im.entity;

import com.dalvomex.im.IMUtils;
import com.dalvomex.im.internal.JSONBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room implements Serializable {
    private String id;
    private String name;
    private List<String> members;
    private long ts;
    /**
     * Transient because the serialization hooks carry it separately.
     */
    private transient JSONObject attributes;

    /**
     * Missing id becomes "" and missing ts becomes 0. Attributes are null when absent or not an
     * object.
     */
    public static Room fromJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        try {
            Room room = new Room();
            room.setId(jsonObject.optString(EntityFields.ID));
            // The explicit null default keeps a missing name null instead of empty.
            room.setName(jsonObject.optString(EntityFields.NAME, null));
            room.setAttributes(jsonObject.optJSONObject(EntityFields.ATTRIBUTES));
            room.setMembers(IMUtils.convertJSONArrayToStringList(jsonObject.optJSONArray(EntityFields.MEMBERS)));
            room.setTs(jsonObject.optLong(EntityFields.TS));
            return room;
        } catch (JSONException ignored) {
            return null;
        }
    }

    public static List<Room> fromJSONArray(JSONArray jsonArray) {
        // Null or empty input gives the immutable empty list. Elements that are not objects, or
        // whose parse fails, are skipped, so [{}, 7] yields one Room with an empty id.
        if (null == jsonArray || jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        int l = jsonArray.length();
        List<Room> rooms = new ArrayList<>(l);
        for (int i = 0; i < l; i++) {
            Room room = fromJSONObject(jsonArray.optJSONObject(i));
            if (null != room) {
                rooms.add(room);
            }
        }
        return rooms;
    }

    /**
     * name is written even when null, while members goes through putIfNotNull. id, ts and
     * attributes are left out, so parsing the output back gives an empty id and a ts of 0.
     */
    public JSONObject toJSONObject() {
        JSONBuilder jsonBuilder = new JSONBuilder();
        return jsonBuilder
                .putAlways(EntityFields.NAME, name)
                .putIfNotNull(EntityFields.MEMBERS, IMUtils.convertStringListToJSONArray(members))
                .build();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Room{");
        sb.append("id='").append(id).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", members=").append(members);
        sb.append(", ts=").append(ts);
        sb.append(", attributes=").append(attributes);
        sb.append('}');
        return sb.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    // JSONObject is not Serializable: the attributes go through the stream as their JSON text.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields; readObject must read it at the same point.
        out.writeObject(attributes == null ? null : attributes.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A null string here means the attributes were null when written.
        String json = (String) in.readObject();
        try {
            attributes = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // Wrapped because readObject may only throw IOException or ClassNotFoundException.
            throw new IOException(e);
        }
    }
}
