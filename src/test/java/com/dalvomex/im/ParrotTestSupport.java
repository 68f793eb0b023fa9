/*
 * Each test gets a local MockWebServer and a single MLParrot, and every asynchronous callback is
 * funnelled into one shared queue. startPeer sets the base URL before obtaining the instance, so
 * requests go to the mock server. A test enqueues replies or a FakeChat before calling the client,
 * then uses request to check what was sent and success or failure to await the callback. stopPeer
 * destroys the instance, closes the open chat sockets, and stops the callback thread and the
 * server.
 */
package com.dalvomex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;

/**
 * The peer of the tests: a MockWebServer at MLParrot.baseUrl for REST and the chat socket, and
 * handlers whose callbacks, run on a HandlerThread, land in one queue.
 */
abstract class ParrotTestSupport {
    /**
     * LinkedBlockingQueue rejects null, so a success with null data is queued as this marker, and
     * success() maps it back to null.
     */
    static final Object NONE = new Object();

    MockWebServer server;
    HandlerThread thread;
    MLParrot parrot;
    /**
     * Results and errors share this queue in arrival order, so a test must take them in the order
     * the calls complete.
     */
    final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Kept so that stopPeer can close sockets that are still open.
     */
    private final List<FakeChat> chats = new ArrayList<>();

    @Before
    public void startPeer() throws Exception {
        server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        MLParrot.baseUrl = url.substring(0, url.length() - 1);
        thread = new HandlerThread("callbacks");
        thread.start();
        // Callbacks posted to this Handler run on the "callbacks" thread, not the test thread. The
        // blocking queue hands them across.
        parrot = MLParrot.getInstance(new Handler(thread.getLooper()));
    }

    @After
    public void stopPeer() throws Exception {
        // The client is destroyed first, so it is stopped before its sockets and server go away.
        MLParrot.getInstance().destroy();
        for (FakeChat chat : chats) {
            // socket stays null when the upgrade never reached onOpen.
            if (chat.socket != null) chat.socket.close(1000, null);
        }
        // quitSafely still runs the callbacks already queued on the thread.
        thread.quitSafely();
        server.shutdown();
    }

    void initAccount() {
        parrot.initWithCustomAccount("app", "key", "u1", null);
    }

    <T> DataHandler<T> handler() {
        return new DataHandler<T>() {
            @Override
            public void onSuccess(T data) {
                results.add(data == null ? NONE : data);
            }

            @Override
            public void onError(ParrotException e) {
                results.add(e);
            }
        };
    }

    <T> DataListHandler<T> listHandler() {
        return new DataListHandler<T>() {
            @Override
            public void onSuccess(List<T> data) {
                results.add(data);
            }

            @Override
            public void onError(ParrotException e) {
                results.add(e);
            }
        };
    }

    <T> SimpleDataHandler<T> simpleHandler() {
        return new SimpleDataHandler<T>() {
            @Override
            public void onSuccess(T data) {
                results.add(data == null ? NONE : data);
            }
        };
    }

    @SuppressWarnings("unchecked")
    <T> T success() throws InterruptedException {
        // The wait is up to 10 seconds. A timeout yields null and fails with "no callback".
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        if (result instanceof ParrotException) fail("error " + result);
        // The cast is unchecked, so a result of the wrong type only fails where the caller uses
        // it.
        return result == NONE ? null : (T) result;
    }

    ParrotException failure() throws InterruptedException {
        Object result = results.poll(10, TimeUnit.SECONDS);
        // A success here fails the test, and the message shows the value that arrived.
        assertTrue("expected an error, got " + result, result instanceof ParrotException);
        return (ParrotException) result;
    }

    void reply(String body) {
        // Queued replies are served first in, first out to the next incoming requests.
        server.enqueue(new MockResponse().setBody(body));
    }

    void reply(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    /** The object written to a stream and read back, as when it is passed as a serializable extra. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** Takes the next request and checks its method and path; returns its body. */
    String request(String method, String path) throws InterruptedException {
        // Requests come back in arrival order, and null is returned after 10 seconds.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        assertEquals(method + " " + path, request.getMethod() + " " + request.getPath());
        return request.getBody().readUtf8();
    }

    FakeChat chat(String login) {
        FakeChat chat = new FakeChat(login);
        // The upgrade shares the same queue as reply(), so chat() must be called at the point
        // where the socket request will arrive.
        server.enqueue(new MockResponse().withWebSocketUpgrade(chat));
        chats.add(chat);
        return chat;
    }

    /** Plays the chat server's socket.io frames (Engine.IO 3) on the upgraded connection. */
    static class FakeChat extends WebSocketListener {
        /**
         * Every text frame from the client is kept, in order, including the ones answered in
         * onMessage.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final CountDownLatch closed = new CountDownLatch(1);
        final String login;
        /**
         * Set on OkHttp's thread in onOpen and read from the test thread in push and stopPeer.
         */
        volatile WebSocket socket;

        FakeChat(String login) {
            this.login = login;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            // This is the Engine.IO open packet: no transport upgrades, with the ping interval and
            // timeout given in milliseconds.
            webSocket.send("0{\"sid\":\"s1\",\"upgrades\":[],\"pingInterval\":60000,\"pingTimeout\":60000}");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // "40/chat" connects to the /chat namespace. It is acknowledged, then the login event
            // is pushed if one was given, and the frame is still recorded.
            if (text.startsWith("40/chat")) {
                webSocket.send("40/chat");
                if (login != null) push("login", login);
            }
            frames.add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the close handshake, then counts down so waiters see the close.
            webSocket.close(1000, null);
            closed.countDown();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failure also releases closed, so a test awaiting the close does not hang.
            closed.countDown();
        }

        void push(String event, String json) {
            // json must itself be JSON text. For example, push("login", "{\"id\":\"u1\"}") sends
            // 42/chat,["login",{"id":"u1"}].
            socket.send("42/chat,[\"" + event + "\"," + json + "]");
        }

        /** The next frame that starts with the prefix. */
        String frame(String prefix) throws InterruptedException {
            // Frames that do not match are dropped and cannot be found by a later call. Each poll
            // waits 10 seconds, so the total wait can be longer.
            for (String frame; (frame = frames.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (frame.startsWith(prefix)) return frame;
            }
            throw new AssertionError("no frame " + prefix);
        }
    }
}
