package com.dalvomex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;

import com.dalvomex.im.entity.Message;
import com.dalvomex.im.entity.MessageBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat channel: login, sending, receiving, presence and destroy, against socket.io frames.
 */
@RunWith(RobolectricTestRunner.class)
public class MLParrotSocketTest extends ParrotTestSupport {

    private FakeChat loggedIn() throws Exception {
        // FakeChat answers the login with this JSON.
        FakeChat chat = chat("{\"success\":true,\"id\":\"u1\"}");
        initAccount();
        parrot.login(handler());
        assertEquals("u1", success());
        return chat;
    }

    @Test
    public void loginGivesTheServersIdToAnInitWithoutOne() throws Exception {
        FakeChat chat = chat("{\"success\":true,\"id\":\"u9\"}");
        // The "&", "=" and "%" in the password check that the auth query is encoded and decodes
        // back intact.
        parrot.initWithPhoneNumber("app", "key", "555", "1&2=3%");
        parrot.login(handler());
        assertEquals("u9", success());
        assertEquals("u9", parrot.getClientId());
        // Dropping the leading "40" leaves "/chat?auth=…" for Uri to parse.
        JSONObject auth = new JSONObject(Uri.parse(chat.frame("40/chat?auth=").substring(2)).getQueryParameter("auth"));
        assertEquals("555", auth.getString("phone"));
        assertEquals("1&2=3%", auth.getString("password"));
    }

    @Test
    public void refusedLoginGivesTheServersErrorCode() throws Exception {
        FakeChat chat = chat("{\"success\":false,\"error\":{\"errorCode\":5003,\"errorMessage\":\"wrong password\"}}");
        parrot.initWithMLUser("app", "key", "carol", "bad");
        parrot.login(handler());
        ParrotException e = failure();
        assertEquals(ParrotException.AUTH_ERROR, e.getCode());
        assertEquals("wrong password", e.getMessage());

        // After a refused login, a disconnect and a fresh login on the same instance must succeed.
        parrot.onDisConnect(simpleHandler());
        // "41/chat" is socket.io's disconnect packet for the /chat namespace.
        chat.socket.send("41/chat");
        assertEquals(null, success());
        chat("{\"success\":true,\"id\":\"carol\"}");
        parrot.login(handler());
        assertEquals("carol", success());
        // No extra result may arrive after the second login.
        assertNull(results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void eachInitFormPutsItsCredentialsInTheAuthQuery() throws Exception {
        // Each init form, and the auth keys it sends besides app and sign, in the order they must
        // appear.
        String[][] forms = {
                {"account", "client,install"}, {"user", "username,password"}, {"phone", "phone,password"},
                {"auth", "oauth"}, {"guest", "passenger"}};
        for (String[] form : forms) {
            // Only the handshake request is inspected here, so no login reply is given.
            chat(null);
            MLParrot p = MLParrot.getInstance(new Handler(thread.getLooper()));
            switch (form[0]) {
                case "account": p.initWithCustomAccount("app", "key", "u1", "i1"); break;
                case "user": p.initWithMLUser("app", "key", "carol", "pw"); break;
                case "phone": p.initWithPhoneNumber("app", "key", "555", "1234"); break;
                case "auth": p.initWithAuth("app", "key", new JSONObject("{\"uid\":\"w1\"}")); break;
                default: p.initWithGuest("app", "key", "g1", null);
            }
            p.login(handler());
            RecordedRequest upgrade = server.takeRequest(10, TimeUnit.SECONDS);
            JSONObject auth = new JSONObject(upgrade.getRequestUrl().queryParameter("auth"));
            assertEquals("app", auth.getString("app"));
            String[] sign = auth.getString("sign").split(",");
            assertEquals(IMTestHashes.md5(sign[1] + "key"), sign[0]);
            // The join makes this comparison order sensitive.
            assertEquals(form[0], form[1], String.join(",", keysAfterSign(auth)));
            // Each instance is destroyed before the next form is tried.
            p.destroy();
        }
    }

    private static List<String> keysAfterSign(JSONObject auth) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = auth.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("app") && !key.equals("sign")) keys.add(key);
        }
        return keys;
    }

    @Test
    public void sentMessageIsAcknowledged() throws Exception {
        FakeChat chat = loggedIn();
        parrot.sendMessage(MessageBuilder.newBuilder().toGroup("g1").remark("r").disablePush().image("http://i/1.png"),
                simpleHandler());
        String frame = chat.frame("42/chat,");
        // An event frame reads "42/chat,<ack id>[…]". Its element 1 is the message as a JSON
        // string.
        JSONObject say = new JSONObject(new JSONArray(frame.substring(frame.indexOf('['))).getString(1));
        // A group target is sent with type 1.
        assertEquals("{\"id\":\"g1\",\"type\":1}", say.getJSONObject("to").toString());
        // An image is media 1, and toString escapes the slashes.
        assertEquals("{\"media\":1,\"body\":\"http:\\/\\/i\\/1.png\"}", say.getJSONObject("content").toString());
        assertFalse(say.getJSONObject("push").getBoolean("enable"));
        assertEquals("r", say.getString("remark"));
        // Nothing is delivered before the server acknowledges.
        assertTrue(results.isEmpty());
        // The ack frame "43/chat,<same id>[]" must repeat the id taken from the sent frame.
        chat.socket.send("43/chat," + frame.substring("42/chat,".length(), frame.indexOf('[')) + "[]");
        assertEquals(null, success());
    }

    @Test
    public void messagesFromOthersFromOneselfAndTheSystemArriveUntilTurnedOff() throws Exception {
        FakeChat chat = loggedIn();
        SimpleDataHandler<Message> others = simpleHandler();
        // The on… registrations return the instance, so they chain.
        parrot.onMessage(others).onSelfMessage(simpleHandler()).onSystemMessage(simpleHandler());
        String message = "{\"from\":{\"id\":\"u2\",\"type\":0},\"to\":{\"id\":\"u1\",\"type\":0},"
                + "\"content\":{\"media\":0,\"body\":\"%s\"},\"ts\":5}";
        // The events "message", "yourself" and "sys" go to the three handlers, in that order.
        chat.push("message", String.format(message, "hi"));
        chat.push("yourself", String.format(message, "mine"));
        chat.push("sys", String.format(message, "notice"));
        Message received = success();
        assertEquals("u2", received.getFrom().getId());
        assertEquals("hi", received.getContent().getBody());
        assertEquals("mine", ((Message) success()).getContent().getBody());
        assertEquals("notice", ((Message) success()).getContent().getBody());

        // Only this handler is removed. "unheard" gives no result, so the next one is "heard".
        parrot.offMessage(others);
        chat.push("message", String.format(message, "unheard"));
        chat.push("sys", String.format(message, "heard"));
        assertEquals("heard", ((Message) success()).getContent().getBody());
    }

    @Test
    public void connectionAndPresenceAreReportedUntilTurnedOff() throws Exception {
        FakeChat chat = chat("{\"success\":true,\"id\":\"u1\"}");
        initAccount();
        DataHandler<String> friendOnline = handler();
        parrot.onConnect(simpleHandler()).onFriendOnline(friendOnline).onFriendOffline(handler())
                .onStrangerOnline(handler()).onStrangerOffline(handler()).onDisConnect(simpleHandler());
        parrot.login(handler());
        // The connect callback's null arrives before the login result.
        assertEquals(null, success());
        assertEquals("u1", success());

        chat.push("online", "\"u2\"");
        chat.push("offline", "\"u2\"");
        // Strangers use the events "online_x" and "offline_x".
        chat.push("online_x", "\"s1\"");
        chat.push("offline_x", "\"s2\"");
        assertEquals("u2", success());
        assertEquals("u2", success());
        assertEquals("s1", success());
        assertEquals("s2", success());

        // Once this is removed, "online u3" yields nothing and only the offline handler reports.
        parrot.offFriendOnline(friendOnline);
        chat.push("online", "\"u3\"");
        chat.push("offline", "\"u3\"");
        assertEquals("u3", success());
        assertTrue(results.isEmpty());

        // The disconnect frame reaches onDisConnect.
        chat.socket.send("41/chat");
        assertEquals(null, success());
    }

    @Test
    public void destroyClosesTheChannelAndANewInitFollows() throws Exception {
        FakeChat chat = loggedIn();
        parrot.destroy();
        assertTrue(chat.closed.await(10, TimeUnit.SECONDS));
        MLParrot next = MLParrot.getInstance();
        // After destroy, getInstance yields an instance that is not yet initialised.
        assertFalse(next.isInited());
        next.initWithCustomAccount("app", "key", "u2", null);
        assertEquals("u2", next.getClientId());

        chat("{\"success\":true,\"id\":\"u3\"}");
        // The old reference can still be initialised again and log in.
        parrot.initWithCustomAccount("app", "key", "u3", null);
        assertEquals("u3", parrot.getClientId());
        parrot.login(handler());
        assertEquals("u3", success());
        parrot.destroy();
    }
}
