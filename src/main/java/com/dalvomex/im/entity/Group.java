/*
 * Represents a chat group parsed from server JSON: id, name, owner, member ids, a timestamp, an
 * optional latest message and a free-form attributes object. fromJSONObject and fromJSONArray read
 * it in. toJSONObject writes back only the owner, name and member fields, and custom serialization
 * hooks carry the attributes through Java serialization. The attributes field is transient, so
 * writeObject and readObject must stay paired and keep their order.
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

public class Group implements Serializable {
    private String id;
    private String name;
    private String owner;
    private List<String> members;
    private long ts;
    private MessageHistory messageHistory;
    /**
     * Excluded from default serialization and carried separately as text by writeObject.
     */
    private transient JSONObject attributes;

    public static Group fromJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        try {
            Group group = new Group();
            // A missing id becomes the empty string, while a missing name stays null because of
            // the explicit null default; a missing owner, like the id, becomes empty.
            group.setId(jsonObject.optString(EntityFields.ID));
            group.setName(jsonObject.optString(EntityFields.NAME, null));
            // optJSONObject yields null when attributes is absent or holds something other than an
            // object.
            group.setAttributes(jsonObject.optJSONObject(EntityFields.ATTRIBUTES));
            group.setOwner(jsonObject.optString(EntityFields.OWNER));
            group.setMembers(IMUtils.convertJSONArrayToStringList(jsonObject.optJSONArray(EntityFields.MEMBERS)));
            group.setTs(jsonObject.optLong(EntityFields.TS));
            // Only a recent key triggers history parsing; a value that is not an object, or is
            // incomplete, still leaves messageHistory null.
            if (jsonObject.has(EntityFields.RECENT)) {
                group.setMessageHistory(MessageHistory.formJSONObject(jsonObject.optJSONObject(EntityFields.RECENT)));
            }
            return group;
        } catch (JSONException ignored) {
            return null;
        }

    }

    public static List<Group> fromJSONArray(JSONArray jsonArray) {
        // Null or empty input returns the immutable empty list; otherwise, elements that are not
        // objects are skipped.
        if (null == jsonArray || jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        int l = jsonArray.length();
        List<Group> groups = new ArrayList<>(l);
        for (int i = 0; i < l; i++) {
            Group group = fromJSONObject(jsonArray.optJSONObject(i));
            if (null != group) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * id, ts, attributes and messageHistory are not included, so passing the output back to
     * fromJSONObject yields an empty id and a ts of 0.
     */
    public JSONObject toJSONObject() {
        JSONBuilder jsonBuilder = new JSONBuilder();
        return jsonBuilder
                .putIfNotNull(EntityFields.OWNER, owner)
                .putIfNotNull(EntityFields.NAME, name)
                .putIfNotNull(EntityFields.MEMBERS, IMUtils.convertStringListToJSONArray(members))
                .build();
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Group{");
        sb.append("id='").append(id).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", owner='").append(owner).append('\'');
        sb.append(", members=").append(members);
        sb.append(", ts=").append(ts);
        sb.append(", messageHistory=").append(messageHistory);
        sb.append(", attributes=").append(attributes);
        sb.append('}');
        return sb.toString();
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public MessageHistory getMessageHistory() {
        return messageHistory;
    }

    public void setMessageHistory(MessageHistory messageHistory) {
        this.messageHistory = messageHistory;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    // JSONObject is not Serializable: the attributes go through the stream as their JSON text.
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The default fields go first, then the attributes text or null; readObject must consume
        // them in the same order.
        out.defaultWriteObject();
        out.writeObject(attributes == null ? null : attributes.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A null written for missing attributes reads back as null, so their absence survives the
        // round trip.
        String json = (String) in.readObject();
        try {
            attributes = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
