package com.dalvomex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.dalvomex.im.entity.Friend;
import com.dalvomex.im.entity.FriendInfo;
import com.dalvomex.im.entity.Group;
import com.dalvomex.im.entity.MessageBuilder;
import com.dalvomex.im.entity.MessageHistory;
import com.dalvomex.im.entity.Room;
import com.dalvomex.im.entity.Stranger;
import com.dalvomex.im.entity.StrangerInfo;
import com.dalvomex.im.entity.User;
import com.dalvomex.im.entity.UserInfo;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The REST calls through MLParrot, each request checked as the server receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class MLParrotRestTest extends ParrotTestSupport {
    /**
     * One entry from speaker u2. It serves as the reply for every history call and is spliced into
     * a stranger's "recent".
     */
    private static final String HISTORY = "[{\"speaker\":\"u2\",\"ts\":5,\"content\":{\"media\":0,\"body\":\"hi\"}}]";
    private static final List<String> U2 = Collections.singletonList("u2");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void init() {
        initAccount();
    }

    @Test
    public void everyRequestCarriesTheAppIdAndASign() throws Exception {
        // Replies are queued before the call. The server hands them out first in first out, so
        // calls must come in reply order.
        reply("{}");
        parrot.getUserExtras(handler());
        success();
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("app", request.getHeader("X-ML-AppId"));
        // The header has the form "digest,value".
        String[] sign = request.getHeader("X-ML-Request-Sign").split(",");
        // The digest must equal the MD5 of the value followed by the app key, "key".
        assertEquals(IMTestHashes.md5(sign[1] + "key"), sign[0]);
    }

    @Test
    public void historyWithAFriendAGroupAStrangerAndAGuest() throws Exception {
        // One reply per history call, four in all.
        for (int i = 0; i < 4; i++) reply(HISTORY);
        parrot.recentMessages("u2", 100, 5, listHandler());
        parrot.recentGroupMessages("g1", 100, 5, listHandler());
        parrot.recentStrangerMessages("s1", 100, 5, listHandler());
        parrot.recentGuestMessages("guest", 100, 5, listHandler());
        for (int i = 0; i < 4; i++) {
            List<MessageHistory> history = success();
            assertEquals("hi", copy(history.get(0)).getContent().getBody());
        }
        // The guest path differs from the others: the guest comes first and the own id u1 last.
        request("GET", "/ctx/u1/friends/u2/chats?ts=100&limit=5");
        request("GET", "/groups/g1/chats?ts=100&limit=5");
        request("GET", "/ctx/u1/strangers/s1/chats?ts=100&limit=5");
        request("GET", "/passengers/guest/chats/u1?ts=100&limit=5");
    }

    @Test
    public void friendsAreAddedListedReadAndRemoved() throws Exception {
        reply("{}");
        reply("[{\"id\":\"u2\",\"online\":true}]");
        reply("{\"from\":\"u1\",\"to\":\"u2\",\"ts\":7,\"online\":true}");
        // An empty body still counts as success, with null as the result.
        reply("");
        parrot.addFriend("u2", handler());
        parrot.listFriends(listHandler());
        parrot.getFriendInfo("u2", handler());
        parrot.removeFriend("u2", handler());
        // addFriend also gives null, even though its reply was "{}".
        assertEquals(null, success());
        List<Friend> friends = success();
        assertEquals("u2", friends.get(0).getId());
        assertTrue(friends.get(0).isOnline());
        assertEquals(7, ((FriendInfo) success()).getTs());
        assertEquals(null, success());
        // addFriend posts "{}" as its body.
        assertEquals("{}", request("POST", "/ctx/u1/friends/u2"));
        request("GET", "/ctx/u1/friends?detail");
        request("GET", "/ctx/u1/friends/u2");
        request("DELETE", "/ctx/u1/friends/u2");
    }

    @Test
    public void strangersAreListedAndRead() throws Exception {
        // The substring drops the brackets, so "recent" holds a single object, not an array.
        reply("[{\"id\":\"s1\",\"recent\":" + HISTORY.substring(1, HISTORY.length() - 1) + "}]");
        reply("{\"id\":\"s1\",\"from\":\"u1\",\"to\":\"s1\",\"ts\":3}");
        parrot.listStrangers(listHandler());
        parrot.getStrangerInfo("s1", handler());
        List<Stranger> strangers = success();
        assertEquals("u2", strangers.get(0).getMessageHistory().getSpeaker());
        assertEquals(3, ((StrangerInfo) success()).getTs());
        request("GET", "/ctx/u1/strangers?detail");
        request("GET", "/ctx/u1/strangers/s1");
    }

    @Test
    public void groupLifecycle() throws Exception {
        String group = "{\"id\":\"g1\",\"owner\":\"u1\",\"members\":[\"u2\"]}";
        // createGroup's reply is the bare text id. The resulting Group also carries the name that
        // was passed in.
        reply("g1");
        reply("{\"id\":\"g1\",\"name\":\"topic\",\"members\":[\"u2\"],\"attributes\":{\"a\":1}}");
        reply("");
        reply("");
        reply("");
        reply("[" + group + "]");
        reply("[" + group + "]");
        reply("");
        parrot.createGroup("topic", U2, handler());
        parrot.getGroupInfo("g1", handler());
        // Only id and name are set. The PUT body below carries only the name, and the id goes into
        // the path.
        Group update = new Group();
        update.setId("g1");
        update.setName("renamed");
        parrot.updateGroup(update, handler());
        parrot.addGroupMembers("g1", Arrays.asList("u3"), handler());
        parrot.removeGroupMembers("g1", U2, handler());
        parrot.listGroups(listHandler());
        // Skip 2, limit 10 and sort "ts" come out as _skip=2&_limit=10&_sort=ts, followed by the
        // match entries.
        parrot.searchGroups(Collections.singletonMap("owner", "u1"), "ts", 2, 10, listHandler());
        parrot.deleteGroup("g1", handler());

        Group created = success();
        assertEquals("g1", created.getId());
        assertEquals("topic", created.getName());
        Group info = copy((Group) success());
        assertEquals(U2, info.getMembers());
        assertEquals("topic", info.getName());
        assertEquals(1, info.getAttributes().getInt("a"));
        for (int i = 0; i < 3; i++) assertEquals(null, success());
        assertEquals("u1", ((List<Group>) success()).get(0).getOwner());
        assertEquals("g1", ((List<Group>) success()).get(0).getId());
        assertEquals(null, success());

        // The group body gets the client id as owner. The room body below has no owner.
        assertEquals("{\"owner\":\"u1\",\"name\":\"topic\",\"members\":[\"u2\"]}", request("POST", "/groups"));
        request("GET", "/groups/g1");
        assertEquals("{\"name\":\"renamed\"}", request("PUT", "/groups/g1"));
        assertEquals("{\"members\":[\"u3\"]}", request("POST", "/groups/g1/members"));
        assertEquals("{\"members\":[\"u2\"]}", request("DELETE", "/groups/g1/members"));
        request("GET", "/ctx/u1/groups?detail");
        request("GET", "/groups?_skip=2&_limit=10&_sort=ts&owner=u1");
        request("DELETE", "/groups/g1");
    }

    @Test
    public void roomLifecycle() throws Exception {
        String room = "{\"id\":\"r1\",\"members\":[\"u2\"]}";
        reply("r1");
        reply("{\"id\":\"r1\",\"name\":\"lobby\",\"members\":[\"u2\"],\"attributes\":{\"a\":1}}");
        reply("");
        reply("");
        reply("");
        reply("[" + room + "]");
        reply("[" + room + "]");
        reply("");
        parrot.createRoom("lobby", U2, handler());
        parrot.getRoomInfo("r1", handler());
        Room update = new Room();
        update.setId("r1");
        update.setName("hall");
        parrot.updateRoom(update, handler());
        parrot.addRoomMembers("r1", Arrays.asList("u3"), handler());
        parrot.removeRoomMembers("r1", U2, handler());
        parrot.listRooms(listHandler());
        // A null match adds no filter parameters, and "-ts" is passed through as is.
        parrot.searchRooms(null, "-ts", 1, 5, listHandler());
        parrot.deleteRoom("r1", handler());

        assertEquals("r1", ((Room) success()).getId());
        Room info = copy((Room) success());
        assertEquals(U2, info.getMembers());
        assertEquals("lobby", info.getName());
        assertEquals(1, info.getAttributes().getInt("a"));
        for (int i = 0; i < 3; i++) assertEquals(null, success());
        assertEquals("r1", ((List<Room>) success()).get(0).getId());
        assertEquals("r1", ((List<Room>) success()).get(0).getId());
        assertEquals(null, success());

        assertEquals("{\"name\":\"lobby\",\"members\":[\"u2\"]}", request("POST", "/rooms"));
        request("GET", "/rooms/r1");
        assertEquals("{\"name\":\"hall\"}", request("PUT", "/rooms/r1"));
        assertEquals("{\"members\":[\"u3\"]}", request("POST", "/rooms/r1/members"));
        assertEquals("{\"members\":[\"u2\"]}", request("DELETE", "/rooms/r1/members"));
        request("GET", "/ctx/u1/rooms?detail");
        request("GET", "/rooms?_skip=1&_limit=5&_sort=-ts");
        request("DELETE", "/rooms/r1");
    }

    @Test
    public void extrasOfOneselfAGroupAndARoom() throws Exception {
        JSONObject extras = new JSONObject("{\"a\":1}");
        // One reply per extras call, twelve in all.
        for (int i = 0; i < 12; i++) reply("{\"a\":1}");
        parrot.saveUserExtras(extras, handler());
        parrot.saveOrUpdateUserExtras(extras, handler());
        parrot.getUserExtras(handler());
        parrot.deleteUserExtras(handler());
        parrot.saveGroupExtras("g1", extras, handler());
        parrot.saveOrUpdateGroupExtras("g1", extras, handler());
        parrot.getGroupExtras("g1", handler());
        parrot.deleteGroupExtras("g1", handler());
        parrot.saveRoomExtras("r1", extras, handler());
        parrot.saveOrUpdateRoomExtras("r1", extras, handler());
        parrot.getRoomExtras("r1", handler());
        parrot.deleteRoomExtras("r1", handler());
        // The expected method and path of each call, in call order.
        String[] expected = {
                "PUT /ctx/u1/attributes", "POST /ctx/u1/attributes", "GET /ctx/u1/attributes", "DELETE /ctx/u1/attributes",
                "PUT /groups/g1/attributes", "POST /groups/g1/attributes", "GET /rooms/g1/attributes", "DELETE /rooms/g1/attributes",
                "PUT /rooms/r1/attributes", "POST /rooms/r1/attributes", "GET /rooms/r1/attributes", "DELETE /rooms/r1/attributes"};
        for (String line : expected) {
            Object result = success();
            String[] parts = line.split(" ");
            String body = request(parts[0], parts[1]);
            // Only GET results are checked for content.
            if (parts[0].equals("GET")) assertEquals(1, ((JSONObject) result).getInt("a"));
            // startsWith("P") covers both PUT and POST, whose bodies must carry the extras.
            if (parts[0].startsWith("P")) assertEquals("{\"a\":1}", body);
        }
    }

    @Test
    public void ownInfoUpdateAndUserSearch() throws Exception {
        reply("{\"installs\":[\"i1\"],\"friends\":[\"u2\"],\"sessions\":2}");
        reply("");
        reply("[{\"id\":\"u2\",\"type\":2}]");
        parrot.getUserInfo(handler());
        // The type goes out as the body {"type":2}.
        parrot.updateUser(2, handler());
        parrot.searchUsers(Collections.singletonMap("type", "2"), "id", 1, 5, listHandler());
        UserInfo info = success();
        assertEquals(U2, info.getFriends());
        assertEquals(2, info.getSessions());
        assertEquals(null, success());
        assertEquals(2, ((List<User>) success()).get(0).getType());
        request("GET", "/ctx/u1");
        assertEquals("{\"type\":2}", request("POST", "/ctx/u1"));
        request("GET", "/ctx?_skip=1&_limit=5&_sort=id&type=2");
    }

    @Test
    public void uploadGuessesTheTypeFromTheNameOrTakesTheGivenOne() throws Exception {
        // The ".png" extension is what yields image/png below.
        File file = folder.newFile("photo.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        reply("[\"http://files/photo.png\"]");
        parrot.uploadFile(file, handler());
        assertEquals("http://files/photo.png", success());
        String body = request("POST", "/attachment");
        assertTrue(body, body.contains("name=\"attachment\"; filename=\"photo.png\"\r\nContent-Type: image/png"));

        reply("[\"http://files/photo.png\"]");
        // A type passed explicitly wins over the one guessed from the name.
        parrot.uploadFile(file, "text/plain", handler());
        success();
        assertTrue(request("POST", "/attachment").contains("Content-Type: text/plain"));

        reply("[\"http://files/notes\"]");
        // Without an extension no type is guessed, and the part has no Content-Type line.
        parrot.uploadFile(folder.newFile("notes"), handler());
        assertEquals("http://files/notes", success());
        assertFalse(request("POST", "/attachment").contains("Content-Type: "));
    }

    @Test
    public void guestsAreCreatedReadAndSentSystemMessages() throws Exception {
        reply("g1");
        reply("{\"id\":\"g1\",\"nick\":\"n\"}");
        reply("");
        parrot.createOrUpdateGuest("g1", new JSONObject("{\"nick\":\"n\"}"), handler());
        parrot.getGuestInfo("g1", handler());
        parrot.sendSystemMessage("g1", MessageBuilder.newBuilder().to("g1", true).text("notice"), handler());
        assertEquals("g1", success());
        assertEquals("n", ((JSONObject) success()).getString("nick"));
        assertEquals(null, success());
        // The guest id is added to the given extras, after their own keys.
        assertEquals("{\"nick\":\"n\",\"id\":\"g1\"}", request("POST", "/passengers"));
        request("GET", "/passengers/g1");
        assertTrue(request("POST", "/system/g1").contains("\"content\":{\"media\":0,\"body\":\"notice\"}"));
    }

    @Test
    public void logOutDeletesTheInstallId() throws Exception {
        reply("");
        parrot.logOut("install-1", handler());
        assertEquals(null, success());
        // The install id goes out as a one-element JSON array in the DELETE body.
        assertEquals("[\"install-1\"]", request("DELETE", "/ctx/u1/installs"));
    }

    @Test
    public void errorRepliesBecomeParrotExceptions() throws Exception {
        // errorCode 5005 maps to PARAMS_ERROR, and errorMessage becomes the exception's message.
        reply(400, "{\"errorCode\":5005,\"errorMessage\":\"bad params\"}");
        parrot.getGroupInfo("g1", handler());
        ParrotException e = failure();
        assertEquals(ParrotException.PARAMS_ERROR, e.getCode());
        assertEquals("bad params", e.getMessage());

        // A literal "null" body, even with a 200 status, is a failure with OBJECT_NOT_FOUND.
        reply("null");
        parrot.getGroupInfo("g1", handler());
        assertEquals(ParrotException.OBJECT_NOT_FOUND, failure().getCode());

        // A body that is not JSON gives a message starting "Unable to parse".
        reply(500, "oops");
        parrot.getGroupInfo("g1", handler());
        assertTrue(failure().getMessage().startsWith("Unable to parse"));

        // An empty 404 reply to the friends list gives "Friends not found."
        reply(404, "");
        parrot.listFriends(listHandler());
        assertEquals("Friends not found.", failure().getMessage());

        // An empty search result is a failure, not an empty success list.
        reply("[]");
        parrot.searchGroups(null, null, 0, 0, listHandler());
        assertEquals("Group not found.", failure().getMessage());

        reply(400, "{\"errorCode\":5001,\"errorMessage\":\"illegal\"}");
        parrot.listGroups(listHandler());
        assertEquals(ParrotException.ILLEGAL_PARAMS, failure().getCode());

        reply(401, "{\"errorCode\":5003,\"errorMessage\":\"auth\"}");
        parrot.deleteGroup("g1", handler());
        assertEquals(ParrotException.AUTH_ERROR, failure().getCode());

        reply(500, "{\"errorCode\":5002,\"errorMessage\":\"db\"}");
        parrot.createGroup("t", U2, handler());
        assertEquals(ParrotException.DATABASE_ERROR, failure().getCode());

        // An upload failure reports its own fixed message, not the server's.
        reply(500, "{\"errorCode\":5006,\"errorMessage\":\"upload\"}");
        parrot.uploadFile(folder.newFile("a.txt"), handler());
        assertEquals("Upload attachment failed.", failure().getMessage());
    }

    @Test
    public void aRequestSendsItsFormBodyAndKeepsItsOwnTimeout() throws Exception {
        reply("");
        // The space, "&", "=" and "ü" in the value must be form-encoded to come back intact.
        Map<String, String> form = Collections.singletonMap("note", "a b&c=d ü");
        new RequestExecutor().execute(IMRequest.builder().url(MLParrot.baseUrl + "/form").post()
                .body(IMRequest.Body.from(form)).build());
        // The "?" prefix lets Uri decode the body as a query string.
        assertEquals("a b&c=d ü", Uri.parse("?" + request("POST", "/form")).getQueryParameter("note"));

        // The headers are held back 3 seconds, well past the request's own 200 ms read timeout.
        server.enqueue(new MockResponse().setBody("{}").setHeadersDelay(3, TimeUnit.SECONDS));
        try {
            new RequestExecutor().executeForObject(IMRequest.builder().url(MLParrot.baseUrl + "/slow").readTimeout(200).build());
            fail("waited past the read timeout");
        } catch (ParrotException e) {
            // The timeout surfaces as a ParrotException, with the SocketTimeoutException as its
            // cause.
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
    }

    @Test
    public void searchLeavesOutZeroAndEmptyParameters() throws Exception {
        reply("[{\"id\":\"u2\"}]");
        Map<String, String> match = new LinkedHashMap<>();
        // An empty value, an empty sort and a zero skip or limit are all left out, so only type=1
        // reaches the query.
        match.put("name", "");
        match.put("type", "1");
        parrot.searchUsers(match, "", 0, 0, listHandler());
        success();
        request("GET", "/ctx?type=1");
    }

    @Test
    public void entriesWithoutTheirRequiredFieldsAreDropped() throws Exception {
        // The first friend has no id and is dropped.
        reply("[{\"online\":true},{\"id\":\"u2\"}]");
        // The first entry has no speaker. Of the three entries only one is kept, and its content
        // is null.
        reply("[{\"ts\":1,\"content\":{\"media\":0,\"body\":\"x\"}},{\"speaker\":\"u2\"},"
                + "{\"speaker\":\"u2\",\"content\":{\"body\":\"no media\"}}]");
        reply("[{\"online\":true},{\"id\":\"s1\"}]");
        parrot.listFriends(listHandler());
        parrot.recentMessages("u2", 100, 5, listHandler());
        parrot.listStrangers(listHandler());
        assertEquals("u2", ((List<Friend>) success()).get(0).getId());
        List<MessageHistory> history = success();
        assertEquals(1, history.size());
        assertEquals(null, history.get(0).getContent());
        assertEquals(1, ((List<Stranger>) success()).size());
    }
}
