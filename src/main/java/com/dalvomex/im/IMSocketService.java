/*
 * Keeps one socket.io connection to the chat server and turns its events into DataHandler
 * callbacks that receive the Android Handler given to the constructor. The constructor picks an
 * authentication mode from Options and encodes it into the connection query. login then attaches
 * login and connection-error listeners and opens the connection, and the on* methods attach
 * further event listeners. Most listeners are also recorded per event and per DataHandler in
 * listeners, which lets off detach one handler's listener; logout drops that record and closes the
 * socket.
 */
package com.dalvomex.im;

import android.net.Uri;
import android.os.Handler;

import com.dalvomex.im.entity.Message;
import com.dalvomex.im.internal.JSONBuilder;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the web socket connection.
 */
public class IMSocketService {
    public static final String TAG = "[Parrot:IMSocketService]";
    /**
     * Used only when Options carries no url.
     */
    public static final String CHAT_SERVER_URL = "http://chat.socket.io";
    /**
     * Event names shared with the server; changing a value changes which wire event a method emits
     * or listens for.
     */
    public static final String EVENT_SAY = "say";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_SELF_MESSAGE = "yourself";
    public static final String EVENT_ONLINE = "online";
    public static final String EVENT_OFFLINE = "offline";
    public static final String EVENT_STRANGER_ONLINE = "online_x";
    public static final String EVENT_STRANGER_OFFLINE = "offline_x";
    public static final String EVENT_SYSTEM_MESSAGE = "sys";
    public static final String EVENT_LOGIN = "login";

    /**
     * Replaced in the constructor by Options.url when that is non-null.
     */
    private String serverUrl = CHAT_SERVER_URL;

    private Socket socket;

    /**
     * Passed to every DataHandler.postResponse call made by this service.
     */
    private Handler handler;

    private Options options;

    // event listener map
    private Map<String, Map<DataHandler, Emitter.Listener>> listeners;

    // the handler of the last login, whose listeners the next login replaces
    private DataHandler<String> loginHandler;

    // the id that the last successful login gave
    private String loginId;

    /**
     * Options is read only during construction, through the auth query builders, so changing it
     * later has no effect on this socket.
     */
    public IMSocketService(Handler handler, Options options) {
        this.listeners = new HashMap<String, Map<DataHandler, Emitter.Listener>>();
        this.handler = handler;
        this.options = options;
        if (options.url != null) {
            serverUrl = options.url;
        }
        IO.Options opts = new IO.Options();
        opts.reconnection = options.reconnection;
        // forceNew gives this service its own connection instead of one shared through the
        // library's manager cache, and transports allows websocket only, so there is no polling
        // fallback; the connect timeout is 15000 ms.
        opts.forceNew = true;
        opts.timeout = 15000;
        opts.transports = new String[]{"websocket"};
        // A count of 0 leaves the library's default attempt limit in place; Options starts at 4.
        if (options.reconnectionAttempts != 0) {
            opts.reconnectionAttempts = options.reconnectionAttempts;
        }
        // Exactly one auth mode is used, checked in this order: username, phone, auth object,
        // extras, then the default app/client signature. Setting username and phone together sends
        // only the account credentials.
        if (options.username != null) {
            setAccountAuthQuery(opts);
        } else if (options.phone != null) {
            setPhoneAuthQuery(opts);
        } else if (options.auth != null) {
            setOauthAuthQuery(opts);
        } else if (options.extras != null) {
            setPassengerAuthQuery(opts);
        } else {
            setDefaultAuthQuery(opts);
        }
        try {
            this.socket = IO.socket(serverUrl, opts);
        } catch (URISyntaxException e) {
            // A malformed server url surfaces as an unchecked RuntimeException from the
            // constructor.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each auth builder serialises a JSON object, URL-encodes it and sends it as the single auth
     * query parameter; in this default mode only installId is added conditionally.
     */
    private void setDefaultAuthQuery(IO.Options options) {
        String qs = new JSONBuilder()
                .putAlways("app", this.options.appId)
                .putAlways("sign", this.options.sign)
                .putAlways("client", this.options.client)
                .putIfNotNull("install", this.options.installId)
                .buildString();
        options.query = "auth=" + Uri.encode(qs);
    }

    /**
     * The account credentials travel inside the encoded auth query together with app and sign;
     * client is not included in this mode.
     */
    private void setAccountAuthQuery(IO.Options options) {
        String qs = new JSONBuilder()
                .putAlways("app", this.options.appId)
                .putAlways("sign", this.options.sign)
                .putAlways("username", this.options.username)
                .putAlways("password", this.options.password)
                .buildString();
        options.query = "auth=" + Uri.encode(qs);
    }

    private void setPhoneAuthQuery(IO.Options options) {
        String qs = new JSONBuilder()
                .putAlways("app", this.options.appId)
                .putAlways("sign", this.options.sign)
                .putAlways("phone", this.options.phone)
                .putAlways("password", this.options.phonePassword)
                .buildString();
        options.query = "auth=" + Uri.encode(qs);
    }

    private void setOauthAuthQuery(IO.Options options) {
        String qs = new JSONBuilder()
                .putAlways("app", this.options.appId)
                .putAlways("sign", this.options.sign)
                .putAlways("oauth", this.options.auth)
                .buildString();
        options.query = "auth=" + Uri.encode(qs);
    }

    private void setPassengerAuthQuery(IO.Options options) {
        JSONObject extra;
        try {
            // Copies extras by reserialising it, so adding id below leaves the caller's object
            // unchanged; a copy that fails to parse falls back to an empty object.
            extra = new JSONObject(this.options.extras.toString());
        } catch (JSONException e) {
            extra = new JSONObject();
        }
        if (null != this.options.client) {
            try {
                // client overrides any id already present in extras.
                extra.put("id", this.options.client);
            } catch (JSONException e) {
                // ignore
            }
        }
        String qs = new JSONBuilder()
                .putAlways("app", this.options.appId)
                .putAlways("sign", this.options.sign)
                .putAlways("passenger", extra)
                .buildString();
        options.query = "auth=" + Uri.encode(qs);
    }

    /**
     * Keyed by DataHandler, so registering the same handler twice for one event keeps only the
     * latest listener here while both stay attached to the socket, and off(event, handler) then
     * detaches only the latest.
     */
    private void addListener(String ev, Emitter.Listener listener, DataHandler handler) {
        if (listeners.containsKey(ev)) {
            listeners.get(ev).put(handler, listener);
        } else {
            Map<DataHandler, Emitter.Listener> map = new HashMap<DataHandler, Emitter.Listener>();
            map.put(handler, listener);
            listeners.put(ev, map);
        }
    }

    /**
     * Detaches every socket listener for the event, including ones never recorded here, but only
     * if a listener was recorded for that event at some point; the emptied inner map stays in
     * place.
     */
    public IMSocketService off(String event) {
        if (listeners.containsKey(event)) {
            listeners.get(event).clear();
            socket.off(event);
        }
        return this;
    }

    /**
     * Does nothing unless this handler has a recorded listener for the event. On the first login
     * call, when loginHandler is still null, these lookups find nothing and change nothing.
     */
    public IMSocketService off(String event, DataHandler handler) {
        if (listeners.containsKey(event)) {
            Map<DataHandler, Emitter.Listener> map = listeners.get(event);
            if (map.containsKey(handler)) {
                Emitter.Listener listener = map.remove(handler);
                socket.off(event, listener);
            }
        }
        return this;
    }

    public IMSocketService login(final DataHandler<String> handler) {
        // An already connected socket reuses the id from the last successful login instead of
        // logging in again; loginId is still null if no login event has succeeded yet.
        if (socket.connected()) {
            handler.postResponse(this.handler, loginId, null);
            return this;
        }
        // Removes the three listeners registered by the previous login call, so repeated logins
        // before a connection do not leave an earlier handler's callbacks attached.
        off(EVENT_LOGIN, loginHandler).off(Socket.EVENT_CONNECT_ERROR, loginHandler)
                .off(Socket.EVENT_CONNECT_TIMEOUT, loginHandler);
        loginHandler = handler;

        final Emitter.Listener loginListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, "login", args);
                // args[0] must be a JSONObject; a successful reply with no id yields an empty
                // string, since optString defaults to empty.
                JSONObject data = (JSONObject) args[0];
                if (data.optBoolean("success")) {
                    loginId = data.optString("id");
                    handler.postResponse(IMSocketService.this.handler, data.optString("id"), null);
                } else {
                    JSONObject error = data.optJSONObject("error");
                    // Without an error object the failure gets a generic message. Otherwise the
                    // server's errorCode and errorMessage are passed on, with code 0 when
                    // errorCode is absent.
                    if (error == null) {
                        handler.postResponse(IMSocketService.this.handler, null, new ParrotException("login error"));
                    } else {
                        int code = error.optInt("errorCode");
                        String message = error.optString("errorMessage");
                        handler.postResponse(IMSocketService.this.handler, null, new ParrotException(code, message));
                    }
                }
            }
        };

        Emitter.Listener connectErrorListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, "connect error", args);
                handler.postResponse(IMSocketService.this.handler, null, IMUtils.toParrotException(args[0]));
            }
        };

        // A connect timeout reaches the login handler as ParrotTimeoutException rather than as a
        // converted library error.
        Emitter.Listener connectTimeoutListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, "connect error timeout", args);
                handler.postResponse(IMSocketService.this.handler, null, new ParrotTimeoutException());
            }
        };

        // register socket event
        this.socket.on(EVENT_LOGIN, loginListener)
                .on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ParrotLog.log(TAG, Socket.EVENT_CONNECT, args);
                    }
                })
                .on(Socket.EVENT_CONNECT_ERROR, connectErrorListener)
                .on(Socket.EVENT_CONNECT_TIMEOUT, connectTimeoutListener);
        // Listeners are attached before connect is called, so the login reply cannot arrive
        // unheard. The connect logger above is not recorded, so only off(Socket.EVENT_CONNECT)
        // removes it, and each login made while disconnected adds another one.
        addListener(EVENT_LOGIN, loginListener, handler);
        addListener(Socket.EVENT_CONNECT_ERROR, connectErrorListener, handler);
        addListener(Socket.EVENT_CONNECT_TIMEOUT, connectTimeoutListener, handler);

        // connect to server
        this.socket.connect();
        return this;
    }

    /**
     * Attaches listeners only; it neither logs in nor connects. The handler is called with null,
     * null on every connect event and with an error converted by IMUtils.toParrotException on
     * every connect error.
     */
    public IMSocketService onConnect(final DataHandler<Void> handler) {
        final Emitter.Listener connectListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, Socket.EVENT_CONNECT, args);
                handler.postResponse(IMSocketService.this.handler, null, null);
            }
        };

        Emitter.Listener connectErrorListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, "connect error", args);
                handler.postResponse(IMSocketService.this.handler, null, IMUtils.toParrotException(args[0]));
            }
        };

        // register socket event
        this.socket.on(Socket.EVENT_CONNECT, connectListener)
                .on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
        addListener(Socket.EVENT_CONNECT, connectListener, handler);
        addListener(Socket.EVENT_CONNECT_ERROR, connectErrorListener, handler);
        return this;
    }

    /**
     * The disconnect handler receives null, null; whatever the socket passes to the event is
     * ignored.
     */
    public IMSocketService onDisConnect(final DataHandler<Void> handler) {
        final Emitter.Listener disconnectListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handler.postResponse(IMSocketService.this.handler, null, null);
            }
        };

        // register socket event
        this.socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
        addListener(Socket.EVENT_DISCONNECT, disconnectListener, handler);
        return this;
    }

    /**
     * listeners is cleared without calling socket.off, and loginHandler and loginId keep their
     * values.
     */
    public void logout() {
        listeners.clear();
        if (this.socket != null) {
            this.socket.close();
        }
    }

    /**
     * Sends a message; the handler is called when the server acknowledges it.
     */
    public IMSocketService say(Message message, final DataHandler<Void> handler) {
        // Ack arguments are only logged; the handler receives a null result and null error
        // whatever the ack carries.
        Ack ackListener = new Ack() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, "sendMessage", args);
                handler.postResponse(IMSocketService.this.handler, null, null);
            }
        };
        // The message is emitted as a JSON string, not as a JSONObject.
        this.socket.emit(EVENT_SAY, message.toJSONObject().toString(), ackListener);
        return this;
    }

    public IMSocketService onMessage(final DataHandler<Message> handler) {
        Emitter.Listener messageListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, "on message", args);
                dispatchMessage(args[0], handler);
            }
        };
        this.socket.on(EVENT_MESSAGE, messageListener);
        addListener(EVENT_MESSAGE, messageListener, handler);
        return this;
    }

    public IMSocketService onSelfMessage(final DataHandler<Message> handler) {
        Emitter.Listener selfMessageListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ParrotLog.log(TAG, "on self message", args);
                dispatchMessage(args[0], handler);
            }
        };
        this.socket.on(EVENT_SELF_MESSAGE, selfMessageListener);
        addListener(EVENT_SELF_MESSAGE, selfMessageListener, handler);
        return this;
    }

    /**
     * The event is dropped, and the handler is not called, when Message.fromJSONObject returns
     * null.
     */
    private void dispatchMessage(Object arg, final DataHandler<Message> handler) {
        Message message = Message.fromJSONObject((JSONObject) arg);
        if (null != message) {
            handler.postResponse(this.handler, message, null);
        }
    }

    /**
     * Unlike the other message listeners, this one logs nothing before dispatching.
     */
    public IMSocketService onSystemMessage(final DataHandler<Message> handler) {
        Emitter.Listener systemMessageListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                dispatchMessage(args[0], handler);
            }
        };
        this.socket.on(EVENT_SYSTEM_MESSAGE, systemMessageListener);
        addListener(EVENT_SYSTEM_MESSAGE, systemMessageListener, handler);
        return this;
    }

    public IMSocketService onFriendOnline(final DataHandler<String> handler) {
        Emitter.Listener onlineListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Presence events carry the user id as a bare string in args[0].
                String userId = (String) args[0];
                dispatchStatus(userId, handler);
            }
        };
        this.socket.on(EVENT_ONLINE, onlineListener);
        addListener(EVENT_ONLINE, onlineListener, handler);
        return this;
    }

    /**
     * All four presence listeners end here; the handler gets the id and a null error.
     */
    private void dispatchStatus(String userId, final DataHandler<String> handler) {
        handler.postResponse(this.handler, userId, null);
    }

    public IMSocketService onFriendOffline(final DataHandler<String> handler) {
        Emitter.Listener offlineListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String userId = (String) args[0];
                dispatchStatus(userId, handler);
            }
        };
        this.socket.on(EVENT_OFFLINE, offlineListener);
        addListener(EVENT_OFFLINE, offlineListener, handler);
        return this;
    }

    public IMSocketService onStrangerOnline(final DataHandler<String> handler) {
        Emitter.Listener strangerOnlineListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String userId = (String) args[0];
                dispatchStatus(userId, handler);
            }
        };
        this.socket.on(EVENT_STRANGER_ONLINE, strangerOnlineListener);
        addListener(EVENT_STRANGER_ONLINE, strangerOnlineListener, handler);
        return this;
    }

    public IMSocketService onStrangerOffline(final DataHandler<String> handler) {
        Emitter.Listener strangerOfflineListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String userId = (String) args[0];
                dispatchStatus(userId, handler);
            }
        };
        this.socket.on(EVENT_STRANGER_OFFLINE, strangerOfflineListener);
        addListener(EVENT_STRANGER_OFFLINE, strangerOfflineListener, handler);
        return this;
    }

    /**
     * Builder-style settings read once by the IMSocketService constructor. Only newBuilder creates
     * one, and its url may be null to select the default server.
     */
    public static class Options {
        private String url;

        private String appId;
        private String appKey;
        private String client;
        /**
         * Reconnection starts enabled with 4 attempts, so calling enableReconnection() without a
         * count on a fresh Options changes nothing.
         */
        private boolean reconnection = true;
        private int reconnectionAttempts = 4;

        private String sign;
        private String installId;

        private String username;
        private String password;

        private String phone;
        private String phonePassword;
        private JSONObject auth;
        private JSONObject extras;

        private Options(String url) {
            this.url = url;
        }

        public static Options newBuilder(String url) {
            return new Options(url);
        }

        public Options app(String appId) {
            this.appId = appId;
            return this;
        }

        public Options key(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Options client(String client) {
            this.client = client;
            return this;
        }

        public Options enableReconnection() {
            this.reconnection = true;
            return this;
        }

        /**
         * Passing 0 here makes the constructor keep the library's default attempt limit.
         */
        public Options enableReconnection(int reconnectionAttempts) {
            this.reconnection = true;
            this.reconnectionAttempts = reconnectionAttempts;
            return this;
        }

        public Options sign(String sign) {
            this.sign = sign;
            return this;
        }

        public Options install(String installId) {
            this.installId = installId;
            return this;
        }

        /**
         * Account credentials win over phone, auth and extras when the socket is built.
         */
        public Options account(String username, String password) {
            this.username = username;
            this.password = password;
            return this;
        }

        public Options phone(String phone, String password) {
            this.phone = phone;
            this.phonePassword = password;
            return this;
        }

        public Options auth(JSONObject auth) {
            this.auth = auth;
            return this;
        }

        /**
         * Used only when username, phone and auth are all null; that passenger mode also adds
         * client to the copied extras as id.
         */
        public Options extras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public String getApp() {
            return appId;
        }

        public String getAppkey() {
            return appKey;
        }

        public String getClient() {
            return client;
        }

        public String getInstallId() {
            return installId;
        }

        public String getSign() {
            return sign;
        }
    }
}
