/*
 * Wraps the room REST endpoints under baseUrl: every method formats a URL below /rooms, builds an
 * IMRequest with the default headers, and passes it to the one RequestExecutor this service owns.
 * Results come back as a Room, a list of Rooms, a raw JSON object, or nothing, and failures
 * surface as ParrotException. Room, attribute and member calls differ only in path, HTTP method
 * and body, so a new endpoint follows the same build-then-execute pattern.
 */
package com.dalvomex.im;

import com.dalvomex.im.entity.Room;
import com.dalvomex.im.internal.JSONBuilder;
import com.dalvomex.im.internal.URLBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for manipulating rooms
 */
public class IMRoomService {
    private String baseUrl;
    /**
     * Created once per service and shared by every call on this instance.
     */
    private RequestExecutor executor;

    public IMRoomService(String baseUrl) {
        this.baseUrl = baseUrl;
        this.executor = new RequestExecutor();
    }

    /**
     * The Room is built locally from the arguments; only its id comes from the server, taken as
     * the raw string body of the POST response.
     */
    public Room createRoom(String roomName, List<String> users) throws ParrotException {
        String url = String.format("%s/rooms", baseUrl);
        Room room = new Room();
        room.setName(roomName);
        room.setMembers(users);
        IMRequest request = IMRequest.builder()
                .url(url)
                .post()
                .body(IMRequest.Body.from(room.toJSONObject()))
                .headers(RequestHeaders.defaultHeaders())
                .build();
        String id = executor.executeForString(request);
        room.setId(id);
        return room;
    }

    /**
     * Fetches rooms/{roomId} and maps the returned JSON object to a Room; roomId is put into the
     * path as given.
     */
    public Room getRoomInfo(String roomId) throws ParrotException {
        String url = String.format("%s/rooms/%s", baseUrl, roomId);
        IMRequest request = IMRequest.builder()
                .url(url)
                .get()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        JSONObject json = executor.executeForObject(request);
        return Room.fromJSONObject(json);
    }

    /**
     * The target id comes from room.getId(), so a room whose id is null formats to a path ending
     * in rooms/null; the whole room is sent as the PUT body.
     */
    public void updateRoom(Room room) throws ParrotException {
        String url = String.format("%s/rooms/%s", baseUrl, room.getId());
        IMRequest request = IMRequest.builder()
                .url(url)
                .put()
                .body(IMRequest.Body.from(room.toJSONObject()))
                .headers(RequestHeaders.defaultHeaders())
                .build();
        executor.execute(request);
    }

    /**
     * skip, limit and sort go through paramIfExist as _skip, _limit and _sort, and the query map
     * is added after them. An empty result is thrown as a ParrotException rather than returned, so
     * callers never receive an empty list.
     */
    public List<Room> searchRooms(int skip, int limit, Map<String, String> query, String sort) throws ParrotException {
        String url = URLBuilder.newBuilder(baseUrl)
                .path("rooms")
                .paramIfExist("_skip", skip)
                .paramIfExist("_limit", limit)
                .paramIfExist("_sort", sort)
                .query(query)
                .build();
        IMRequest request = IMRequest.builder()
                .url(url)
                .get()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        JSONArray json = executor.executeForArray(request);
        List<Room> rooms = Room.fromJSONArray(json);
        if (rooms.isEmpty()) {
            throw new ParrotException("Room not found.");
        }
        return rooms;
    }

    /**
     * Deletes the room itself; deleteAttributes and removeRoomMember act on subpaths of the same
     * id.
     */
    public void deleteRoom(String roomId) throws ParrotException {
        String url = String.format("%s/rooms/%s", baseUrl, roomId);
        IMRequest request = IMRequest.builder()
                .url(url)
                .delete()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        executor.execute(request);
    }

    // room attributes
    public void setOrUpdateAttributes(String roomId, JSONObject attributes) throws ParrotException {
        // Uses the same URL and wrapped body as setAttributes; the two differ only in sending POST
        // here and PUT there, so the server decides how each treats attributes that already exist.
        String url = String.format("%s/rooms/%s/attributes", baseUrl, roomId);
        JSONObject body = JSONBuilder.wrap(attributes).build();
        IMRequest request = IMRequest.builder()
                .url(url)
                .body(IMRequest.Body.from(body))
                .post()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        executor.execute(request);
    }

    public void setAttributes(String roomId, JSONObject attributes) throws ParrotException {
        String url = String.format("%s/rooms/%s/attributes", baseUrl, roomId);
        JSONObject body = JSONBuilder.wrap(attributes).build();
        IMRequest request = IMRequest.builder()
                .url(url)
                .body(IMRequest.Body.from(body))
                .put()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        executor.execute(request);
    }

    /**
     * Returns the attribute object just as the server sends it, without mapping it to an entity.
     */
    public JSONObject getAttributes(String roomId) throws ParrotException {
        String url = String.format("%s/rooms/%s/attributes", baseUrl, roomId);
        IMRequest request = IMRequest.builder()
                .url(url)
                .get()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        return executor.executeForObject(request);
    }

    public void deleteAttributes(String roomId) throws ParrotException {
        String url = String.format("%s/rooms/%s/attributes", baseUrl, roomId);
        IMRequest request = IMRequest.builder()
                .url(url)
                .delete()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        executor.execute(request);
    }

    // room member endpoints
    public void addRoomMember(String roomId, List<String> members) throws ParrotException {
        // Sends the ids as {"members": [...]} with POST; removeRoomMember sends the same body
        // shape with DELETE.
        String url = String.format("%s/rooms/%s/members", baseUrl, roomId);
        JSONObject body = new JSONBuilder()
                .putAlways("members", IMUtils.convertStringListToJSONArray(members))
                .build();
        IMRequest request = IMRequest.builder()
                .url(url)
                .body(IMRequest.Body.from(body))
                .post()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        executor.execute(request);
    }

    public void removeRoomMember(String roomId, List<String> members) throws ParrotException {
        String url = String.format("%s/rooms/%s/members", baseUrl, roomId);
        JSONObject body = new JSONBuilder()
                .putAlways("members", IMUtils.convertStringListToJSONArray(members))
                .build();
        // The member list travels in the body of the DELETE, not in the URL.
        IMRequest request = IMRequest.builder()
                .url(url)
                .body(IMRequest.Body.from(body))
                .delete()
                .headers(RequestHeaders.defaultHeaders())
                .build();
        executor.execute(request);
    }

}
