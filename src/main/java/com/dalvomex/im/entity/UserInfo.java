/*
 * Converts a user's account data between JSON and Java: lists of install ids, friends, groups and
 * rooms, plus a session count. fromJSONObject reads each list through
 * IMUtils.convertJSONArrayToStringList. toJSONObject writes the four lists back through
 * JSONBuilder.putIfNotNull under the same keys.
 */
package com.dalvomex.im.entity;

import com.dalvomex.im.IMUtils;
import com.dalvomex.im.internal.JSONBuilder;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {

    /**
     * Read from and written to the JSON key "installs", not "installIds".
     */
    private List<String> installIds;
    private List<String> friends;
    private List<String> groups;
    private List<String> rooms;

    /**
     * Taken from "sessions"; it is 0 when the key is missing.
     */
    private int sessions;

    public static UserInfo fromJSONObject(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        UserInfo userInfo = new UserInfo();
        // The catch is needed because the list converter can throw JSONException. A failure in any
        // one of the four lists discards the whole object and returns null rather than a partly
        // filled one.
        try {
            // optJSONArray gives null when the key is missing or does not hold an array, so the
            // converter can receive null here.
            userInfo.setInstallIds(IMUtils.convertJSONArrayToStringList(jsonObject.optJSONArray("installs")));
            userInfo.setFriends(IMUtils.convertJSONArrayToStringList(jsonObject.optJSONArray("friends")));
            userInfo.setGroups(IMUtils.convertJSONArrayToStringList(jsonObject.optJSONArray("groups")));
            userInfo.setRooms(IMUtils.convertJSONArrayToStringList(jsonObject.optJSONArray("rooms")));
            userInfo.setSessions(jsonObject.optInt("sessions"));
        } catch (JSONException e) {
            return null;
        }
        return userInfo;
    }

    /**
     * A list whose converted array is null is left out of the result instead of being written as
     * JSON null.
     */
    public JSONObject toJSONObject() {
        return new JSONBuilder()
                .putIfNotNull("installs", IMUtils.convertStringListToJSONArray(installIds))
                .putIfNotNull("friends", IMUtils.convertStringListToJSONArray(friends))
                .putIfNotNull("groups", IMUtils.convertStringListToJSONArray(groups))
                .putIfNotNull("rooms", IMUtils.convertStringListToJSONArray(rooms))
                .build();
    }

    public List<String> getInstallIds() {
        return installIds;
    }

    public void setInstallIds(List<String> installIds) {
        this.installIds = installIds;
    }

    public List<String> getFriends() {
        return friends;
    }

    public void setFriends(List<String> friends) {
        this.friends = friends;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getRooms() {
        return rooms;
    }

    public void setRooms(List<String> rooms) {
        this.rooms = rooms;
    }

    public int getSessions() {
        return sessions;
    }

    public void setSessions(int sessions) {
        this.sessions = sessions;
    }
}
