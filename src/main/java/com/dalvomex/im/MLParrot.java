package com.dalvomex.im;

import android.os.Handler;
import android.os.Looper;

import com.dalvomex.im.entity.Friend;
import com.dalvomex.im.entity.FriendInfo;
import com.dalvomex.im.entity.Group;
import com.dalvomex.im.entity.Message;
import com.dalvomex.im.entity.MessageHistory;
import com.dalvomex.im.entity.Room;
import com.dalvomex.im.entity.Stranger;
import com.dalvomex.im.entity.StrangerInfo;
import com.dalvomex.im.entity.User;
import com.dalvomex.im.entity.UserInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 即时通讯
 *
 */
public class MLParrot {
    /**
     * Every endpoint derives from this value. The socket options use baseUrl plus "/chat", and the
     * HTTP service gets baseUrl itself.
     */
    static String baseUrl = "https://im.chat-service.example";

    private IMAsyncService apiService;
    private IMSocketService socketService;
    private Handler handler;
    /**
     * This is set only as the last step of an init method. Every init method returns early while
     * it is true, so the first successful init wins and later credentials are ignored.
     */
    private boolean initialized;
    /**
     * This comes from the init arguments where one exists. Phone, auth and guest init leave it
     * null until login's success callback fills it.
     */
    private String clientId;

    private static final Object instanceLock = new Object();
    /**
     * This is the shared singleton. It is created lazily under instanceLock and cleared by
     * destroy.
     */
    private static MLParrot instance;

    /**
     * 获取 MLParrot 实例
     *
     * @return MLParrot 实例
     */
    public static MLParrot getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new MLParrot();
            }
            return instance;
        }
    }

    /**
     * The handler is applied only when this call creates the instance. If the instance already
     * exists, the argument is ignored. If no handler is ever given, init falls back to a
     * main-looper Handler.
     */
    public static MLParrot getInstance(Handler handler) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new MLParrot();
                instance.handler = handler;
            }
            return instance;
        }
    }

    /**
     * 是否已初始化
     *
     * @return true / false
     */
    public boolean isInited() {
        return initialized;
    }

    /**
     * 返回基础选项值
     *
     * @return base Options
     */
    public IMSocketService.Options getBaseOptions() {
        // This returns a new builder pointing at the chat endpoint, for callers who fill in their
        // own options before calling initWithCustomOptions.
        return IMSocketService.Options.newBuilder(baseUrl + "/chat");
    }

    /**
     * 用户自定义初始化
     * <p>
     * 初始化逻辑：如果已经进行过初始化，那么再次调用此方法不会重复初始化
     * <p>
     * options 必填属性：
     * <p>
     * options.app()                <font color="red">*</font>   APPID
     * options.appkey               <font color="red">*</font>   API Key
     * options.client()             <font color="red">*</font>   用户ID
     * <p>
     * 签名由此方法生成并写入 options。
     *
     * @param options Parrot 选项值
     */
    public void initWithCustomOptions(IMSocketService.Options options) {
        // The null checks run after the initialized test. A second call with null fields therefore
        // returns quietly instead of failing.
        if (initialized) return;
        IMUtils.assertNotNull(options.getApp(), "appId");
        IMUtils.assertNotNull(options.getAppkey(), "apiKey");
        IMUtils.assertNotNull(options.getClient(), "userClientId");

        // A handler given through getInstance(Handler) is kept; otherwise the main looper is used.
        // The same handler goes to both services.
        if (null == handler) handler = new Handler(Looper.getMainLooper());
        // This must come before generateSign, which reads the stored app key. The credentials are
        // static, so they apply to every later signed request.
        RequestHeaders.setCredentials(options.getApp(), options.getAppkey());
        // The sign is md5(timestamp + appKey) followed by "," and the timestamp, taken once
        // here. For example, at time 1000 with key "k" it is md5("1000k") + ",1000".
        options.sign(RequestHeaders.generateSign());
        clientId = options.getClient();

        socketService = new IMSocketService(handler, options);
        apiService = new IMAsyncService(baseUrl, handler);

        initialized = true;
    }

    /**
     * This follows the same steps as initWithCustomOptions but builds the options itself.
     * installId is passed as given, without a null check.
     */
    public void initWithCustomAccount(String appId, String apiKey, String userClientId, String installId) {
        if (initialized) return;
        IMUtils.assertNotNull(appId, "appId");
        IMUtils.assertNotNull(apiKey, "apiKey");
        IMUtils.assertNotNull(userClientId, "userClientId");

        if (null == handler) handler = new Handler(Looper.getMainLooper());

        RequestHeaders.setCredentials(appId, apiKey);

        String sign = RequestHeaders.generateSign();

        clientId = userClientId;

        IMSocketService.Options options = IMSocketService.Options.newBuilder(baseUrl + "/chat").app(appId).sign(sign)
                .client(userClientId).install(installId);

        socketService = new IMSocketService(handler, options);
        apiService = new IMAsyncService(baseUrl, handler);

        initialized = true;
    }

    /**
     * 用户名密码初始化
     * <p>
     * 初始化逻辑：如果已经进行过初始化，那么再次调用此方法不会重复初始化
     *
     * @param appId    APPID
     * @param apiKey   API Key
     * @param username 用户名
     * @param password 密码
     */
    public void initWithMLUser(String appId, String apiKey, String username, String password) {
        if (initialized) return;
        IMUtils.assertNotNull(appId, "appId");
        IMUtils.assertNotNull(apiKey, "apiKey");
        IMUtils.assertNotNull(username, "username");
        IMUtils.assertNotNull(password, "password");

        if (null == handler) handler = new Handler(Looper.getMainLooper());

        RequestHeaders.setCredentials(appId, apiKey);

        String sign = RequestHeaders.generateSign();

        // The username becomes the clientId. login keeps it because it only fills a null clientId.
        clientId = username;

        IMSocketService.Options options = IMSocketService.Options.newBuilder(baseUrl + "/chat").app(appId).sign(sign)
                .account(username, password);

        socketService = new IMSocketService(handler, options);
        apiService = new IMAsyncService(baseUrl, handler);

        initialized = true;
    }

    /**
     * 手机号码验证码初始化
     * <p>
     * 初始化逻辑：如果已经进行过初始化，那么再次调用此方法不会重复初始化
     *
     * @param appId       APPID
     * @param apiKey      API Key
     * @param phoneNumber 手机号码
     * @param verifyCode  验证码
     */
    public void initWithPhoneNumber(String appId, String apiKey, String phoneNumber,
                                    String verifyCode) {
        if (initialized) return;
        IMUtils.assertNotNull(appId, "appId");
        IMUtils.assertNotNull(apiKey, "apiKey");
        IMUtils.assertNotNull(verifyCode, "verifyCode");
        IMUtils.assertNotNull(phoneNumber, "phoneNumber");

        if (null == handler) handler = new Handler(Looper.getMainLooper());

        RequestHeaders.setCredentials(appId, apiKey);

        String sign = RequestHeaders.generateSign();

        // clientId is not set here. It stays null until login succeeds and takes the id passed to
        // its success callback.
        IMSocketService.Options options = IMSocketService.Options.newBuilder(baseUrl + "/chat").app(appId).sign(sign)
                .phone(phoneNumber, verifyCode);

        socketService = new IMSocketService(handler, options);
        apiService = new IMAsyncService(baseUrl, handler);

        initialized = true;
    }


    /**
     * 第三方认证初始化
     * <p>
     * 初始化逻辑：如果已经进行过初始化，那么再次调用此方法不会重复初始化
     *
     * @param appId    APPID
     * @param apiKey   API Key
     * @param authData 第三方认证所需要的各类数据
     */
    public void initWithAuth(String appId, String apiKey, JSONObject authData) {
        if (initialized) return;
        IMUtils.assertNotNull(appId, "appId");
        IMUtils.assertNotNull(apiKey, "apiKey");
        IMUtils.assertNotNull(authData, "authData");

        if (null == handler) handler = new Handler(Looper.getMainLooper());

        RequestHeaders.setCredentials(appId, apiKey);

        String sign = RequestHeaders.generateSign();

        // As with phone init, clientId stays null until login succeeds.
        IMSocketService.Options options = IMSocketService.Options.newBuilder(baseUrl + "/chat").app(appId).sign(sign)
                .auth(authData);

        socketService = new IMSocketService(handler, options);
        apiService = new IMAsyncService(baseUrl, handler);

        initialized = true;
    }

    /**
     * 游客初始化
     * <p>
     * 初始化逻辑：如果已经进行过初始化，那么再次调用此方法不会重复初始化
     *
     * @param appId        APPID
     * @param apiKey       API Key
     * @param userClientId 第三方ID
     * @param extras       扩展信息
     */
    public void initWithGuest(String appId, String apiKey, String userClientId,
                              JSONObject extras) {
        // userClientId and extras are optional here. A null extras becomes an empty JSONObject
        // before it goes into the options. clientId is left null until login.
        if (initialized) return;
        IMUtils.assertNotNull(appId, "appId");
        IMUtils.assertNotNull(apiKey, "apiKey");

        if (null == handler) handler = new Handler(Looper.getMainLooper());

        if (extras == null) {
            extras = new JSONObject();
        }

        RequestHeaders.setCredentials(appId, apiKey);

        String sign = RequestHeaders.generateSign();

        IMSocketService.Options options = IMSocketService.Options.newBuilder(baseUrl + "/chat").app(appId).sign(sign)
                .client(userClientId).extras(extras);

        socketService = new IMSocketService(handler, options);
        apiService = new IMAsyncService(baseUrl, handler);

        initialized = true;
    }

    /**
     * 登录聊天通道
     *
     * @param handler 登录结果回调
     */
    public void login(final DataHandler<String> handler) {
        // Calling this or any other instance method before an init method throws
        // NullPointerException, because socketService and apiService are still null.
        socketService.login(new DataHandler<String>() {
            @Override
            public void onSuccess(String clientId) {
                // An id already set by init is kept. The login result fills clientId only when
                // none was given (phone, auth and guest init).
                if (MLParrot.this.clientId == null)
                    MLParrot.this.clientId = clientId;
                handler.onSuccess(clientId);
            }

            @Override
            public void onError(ParrotException e) {
                handler.onError(e);
            }
        });
    }

    /**
     * 发送消息
     *
     * @param message Message
     * @param handler 消息发送状态回调
     * @return Parrot
     */
    public MLParrot sendMessage(Message message, final SimpleDataHandler<Void> handler) {
        socketService.say(message, handler);
        return this;
    }

    /**
     * 当连接上成功回调
     *
     * @param handler
     * @return
     */
    public MLParrot onConnect(final SimpleDataHandler<Void> handler) {
        socketService.onConnect(handler);
        return this;
    }

    public MLParrot offConnect(final SimpleDataHandler<Void> handler) {
        // Pass the same handler object that was given to onConnect. It is detached from both the
        // "connect" and "connect_error" events.
        socketService.off("connect", handler);
        socketService.off("connect_error", handler);
        return this;
    }

    /**
     * 当连接上断开的时回调
     *
     * @param handler
     * @return
     */
    public MLParrot onDisConnect(final SimpleDataHandler<Void> handler) {
        socketService.onDisConnect(handler);
        return this;
    }

    /**
     * 取消当连接上断开的时回调
     *
     * @param handler
     * @return
     */
    public MLParrot offDisConnect(final SimpleDataHandler<Void> handler) {
        socketService.off("disconnect", handler);
        return this;
    }

    /**
     * 当接收到朋友消息时回调
     *
     * @param handler 消息回调
     * @return Parrot
     */
    public MLParrot onMessage(final SimpleDataHandler<Message> handler) {
        socketService.onMessage(handler);
        return this;
    }

    /**
     * 取消当接收到朋友消息时回调
     *
     * @param handler
     * @return
     */
    public MLParrot offMessage(final SimpleDataHandler<Message> handler) {
        socketService.off("message", handler);
        return this;
    }

    public MLParrot onSelfMessage(final SimpleDataHandler<Message> handler) {
        socketService.onSelfMessage(handler);
        return this;
    }

    public MLParrot offSelfMessage(final SimpleDataHandler<Message> handler) {
        socketService.off("yourself", handler);
        return this;
    }

    public MLParrot onSystemMessage(final SimpleDataHandler<Message> handler) {
        socketService.onSystemMessage(handler);
        return this;
    }

    public MLParrot offSystemMessage(final SimpleDataHandler<Message> handler) {
        socketService.off("sys", handler);
        return this;
    }

    /**
     * 获取最近聊天消息
     *
     * @param peerId    聊天ID
     * @param timestamp 消息时间戳
     * @param limit     查询记录最大条数
     * @param handler   查询结果回调
     * @return Parrot
     */
    public MLParrot recentMessages(String peerId, long timestamp, int limit,
                                   DataListHandler<MessageHistory> handler) {
        // This sends the stored clientId. That id is null for queries made after phone, auth or
        // guest init but before login succeeds.
        apiService.getRecentMessagesAsync(clientId, peerId, timestamp, limit, handler);
        return this;
    }

    /**
     * 获取群聊天消息
     *
     * @param groupId   群聊ID
     * @param timestamp 消息时间戳
     * @param limit     查询记录最大条数
     * @param handler   查询结果回调
     * @return Parrot
     */
    public MLParrot recentGroupMessages(String groupId, long timestamp, int limit,
                                        DataListHandler<MessageHistory> handler) {
        // Group history sends no clientId, only the group id.
        apiService.getRecentGroupMessagesAsync(groupId, timestamp, limit, handler);
        return this;
    }

    /**
     * 获取最近陌生人聊天消息
     *
     * @param strangerId 陌生人ID
     * @param timestamp  消息时间戳
     * @param limit      查询记录最大条数
     * @param handler    查询结果回调
     * @return Parrot
     */
    public MLParrot recentStrangerMessages(String strangerId, long timestamp, int limit,
                                           DataListHandler<MessageHistory> handler) {
        // Like recentMessages, this depends on clientId being set.
        apiService.getStrangerRecentMessagesAsync(clientId, strangerId, timestamp, limit, handler);
        return this;
    }

    /**
     * 查询自己好友列表
     *
     * @param handler 查询结果回调
     * @return Parrot
     */
    public MLParrot listFriends(DataListHandler<Friend> handler) {
        apiService.getFriendsAsync(clientId, handler);
        return this;
    }

    /**
     * 好友上线通知
     *
     * @param handler 回调
     * @return Parrot
     */
    public MLParrot onFriendOnline(DataHandler<String> handler) {
        socketService.onFriendOnline(handler);
        return this;
    }

    public MLParrot offFriendOnline(DataHandler<String> handler) {
        socketService.off("online", handler);
        return this;
    }

    /**
     * 好友下线通知
     *
     * @param handler 回调
     * @return Parrot
     */
    public MLParrot onFriendOffline(DataHandler<String> handler) {
        socketService.onFriendOffline(handler);
        return this;
    }

    public MLParrot offFriendOffline(DataHandler<String> handler) {
        socketService.off("offline", handler);
        return this;
    }

    /**
     * 添加好友
     *
     * @param friend  被添加成员帐号
     * @param handler 添加回调
     * @return Parrot
     */
    public MLParrot addFriend(String friend, DataHandler<Void> handler) {
        apiService.addFriendAsync(clientId, friend, handler);
        return this;
    }

    /**
     * 删除好友
     *
     * @param friend  被删除成员帐号
     * @param handler 删除回调
     * @return Parrot
     */
    public MLParrot removeFriend(String friend, DataHandler<Void> handler) {
        apiService.removeFriendAsync(clientId, friend, handler);
        return this;
    }

    /**
     * 查询自己群聊列表
     *
     * @param handler 查询结果回调
     * @return Parrot
     */
    public MLParrot listGroups(DataListHandler<Group> handler) {
        apiService.getGroupsAsync(clientId, handler);
        return this;
    }

    public MLParrot listRooms(DataListHandler<Room> handler) {
        apiService.getRoomsAsync(clientId, handler);
        return this;
    }

    /**
     * 列出最近聊天陌生人
     *
     * @param handler 查询结果回调
     * @return Parrot
     */
    public MLParrot listStrangers(DataListHandler<Stranger> handler) {
        apiService.getStrangersAsync(clientId, handler);
        return this;
    }

    /**
     * 陌生人上线通知
     *
     * @param handler 回调
     * @return Parrot
     */
    public MLParrot onStrangerOnline(DataHandler<String> handler) {
        socketService.onStrangerOnline(handler);
        return this;
    }

    public MLParrot offStrangerOnline(DataHandler<String> handler) {
        // Removal is keyed by the event name "online_x" and the handler instance; "online" is the
        // friend event.
        socketService.off("online_x", handler);
        return this;
    }

    /**
     * 陌生人下线通知
     *
     * @param handler 回调
     * @return Parrot
     */
    public MLParrot onStrangerOffline(DataHandler<String> handler) {
        socketService.onStrangerOffline(handler);
        return this;
    }

    public MLParrot offStrangerOffline(DataHandler<String> handler) {
        socketService.off("offline_x", handler);
        return this;
    }

    /**
     * 请求创建群聊
     *
     * @param topic   群聊主题
     * @param ids     群成员帐号
     * @param handler 创建回调
     * @return Parrot
     */
    public MLParrot createGroup(String topic, List<String> ids, DataHandler<Group> handler) {
        apiService.createGroupAsync(clientId, topic, ids, handler);
        return this;
    }

    public MLParrot createRoom(String name, List<String> ids,
                               DataHandler<Room> handler) {
        // Unlike createGroup, this does not send the caller's clientId, only the name and ids.
        apiService.createRoomAsync(name, ids, handler);
        return this;
    }

    /**
     * 添加群聊成员
     *
     * @param groupId 群聊ID
     * @param ids     群成员帐号
     * @param handler 创建回调
     * @return Parrot
     */
    public MLParrot addGroupMembers(String groupId, List<String> ids, DataHandler<Void> handler) {
        apiService.addGroupMembersAsync(groupId, ids, handler);
        return this;
    }

    public MLParrot addRoomMembers(String roomId, List<String> ids,
                                   DataHandler<Void> handler) {
        apiService.addRoomMembersAsync(roomId, ids, handler);
        return this;
    }

    /**
     * 移除群组成员
     *
     * @param groupId 群聊ID
     * @param ids     群成员帐号
     * @param handler 移除回调
     * @return Parrot
     */
    public MLParrot removeGroupMembers(String groupId, List<String> ids, DataHandler<Void> handler) {
        apiService.removeGroupMembersAsync(groupId, ids, handler);
        return this;
    }

    public MLParrot removeRoomMembers(String roomId, List<String> ids,
                                      DataHandler<Void> handler) {
        apiService.removeRoomMembersAsync(roomId, ids, handler);
        return this;
    }

    /**
     * 解散群组
     *
     * @param groupId 群聊ID
     * @param handler 创建回调
     * @return Parrot
     */
    public MLParrot deleteGroup(String groupId, DataHandler<Void> handler) {
        apiService.deleteGroupAsync(groupId, handler);
        return this;
    }

    public MLParrot deleteRoom(String roomId, DataHandler<Void> handler) {
        apiService.deleteRoomAsync(roomId, handler);
        return this;
    }

    /**
     * 更新群聊
     *
     * @param group   群组对象
     * @param handler 更新回调
     * @return Parrot
     */
    public MLParrot updateGroup(Group group, DataHandler<Void> handler) {
        // This fails before any request if the id is null. A null group throws
        // NullPointerException here.
        IMUtils.assertNotNull(group.getId(), "group id");
        apiService.updateGroupAsync(group, handler);
        return this;
    }

    public MLParrot updateRoom(Room room, DataHandler<Void> handler) {
        IMUtils.assertNotNull(room.getId(), "room id");
        apiService.updateRoomAsync(room, handler);
        return this;
    }

    /**
     * 获取群聊信息
     *
     * @param groupId 群聊ID
     * @param handler 查询回调
     * @return Parrot
     */
    public MLParrot getGroupInfo(String groupId, DataHandler<Group> handler) {
        apiService.getGroupInfoAsync(groupId, handler);
        return this;
    }

    public MLParrot getRoomInfo(String roomId, DataHandler<Room> handler) {
        apiService.getRoomInfoAsync(roomId, handler);
        return this;
    }

    /**
     * 获取自己信息
     *
     * @param handler 查询回调
     * @return Parrot
     */
    public MLParrot getUserInfo(DataHandler<UserInfo> handler) {
        apiService.getUserInfoAsync(clientId, handler);
        return this;
    }

    /**
     * 获取自己好友信息
     *
     * @param friendId 好友ID
     * @param handler  查询回调
     * @return Parrot
     */
    public MLParrot getFriendInfo(String friendId, DataHandler<FriendInfo> handler) {
        apiService.getFriendInfoAsync(clientId, friendId, handler);
        return this;
    }

    /**
     * 获取自己陌生人信息
     *
     * @param strangerId 陌生人ID
     * @param handler    查询回调
     * @return Parrot
     */
    public MLParrot getStrangerInfo(String strangerId, DataHandler<StrangerInfo> handler) {
        apiService.getStrangerInfoAsync(clientId, strangerId, handler);
        return this;
    }

    /**
     * 上传文件
     *
     * @param file    文件对象
     * @param handler 查询回调
     * @return Parrot
     */
    public MLParrot uploadFile(File file, DataHandler<String> handler) {
        apiService.uploadFileAsync(file, handler);
        return this;
    }

    /**
     * 上传文件
     *
     * @param file      文件对象
     * @param mediaType 媒体类型
     * @param handler   查询回调
     * @return Parrot
     */
    public MLParrot uploadFile(File file, String mediaType, DataHandler<String> handler) {
        apiService.uploadNamedFileAsync(file, mediaType, handler);
        return this;
    }

    /**
     * 返回当前登录用户后台 Id
     *
     * @return clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * 登出
     *
     * @param installId 客户唯一 ID
     * @param handler   退出是否成功回调
     */
    public void logOut(String installId, DataHandler<Void> handler) {
        // installId is wrapped in a one-element list. The instance stays initialized and the
        // singleton is kept; destroy is what clears them.
        apiService.deleteInstallIdsAsync(clientId, Arrays.asList(installId), handler);
    }

    /**
     * 游客创建或编辑
     *
     * @param id      客户唯一 ID
     * @param extras  扩展信息
     * @param handler 执行是否成功回调
     * @return Parrot
     */
    public MLParrot createOrUpdateGuest(String id, JSONObject extras, DataHandler<String> handler) {
        apiService.createGuestAsync(id, extras, handler);
        return this;
    }

    /**
     * 获取游客信息
     *
     * @param id      客户唯一 ID
     * @param handler 查询是否成功回调
     * @return Parrot
     */
    public MLParrot getGuestInfo(String id, DataHandler<JSONObject> handler) {
        apiService.getGuestInfoAsync(id, handler);
        return this;
    }

    /**
     * 查询与选择游客的消息记录
     *
     * @param id        客户唯一 ID
     * @param time      消息时间戳
     * @param limit     选择消息条数
     * @param msgHandle 执行是否成功回调
     * @return Parrot
     */
    public MLParrot recentGuestMessages(String id, long time, int limit,
                                        DataListHandler<MessageHistory> msgHandle) {
        apiService.getGuestRecentMessagesAsync(clientId, id, time, limit, msgHandle);
        return this;
    }

    /**
     * 向游客发送系统消息
     *
     * @param id        客户唯一 ID
     * @param message   信息
     * @param msgHandle 执行是否成功回调
     * @return Parrot
     */
    public MLParrot sendSystemMessage(String id, Message message,
                                      DataHandler<Void> msgHandle) {
        apiService.sendSystemMessageAsync(id, message, msgHandle);
        return this;
    }

    /**
     * 按条件搜索用户
     *
     * @param matchParams 匹配条件
     * @param search      搜索内容
     * @param pageNum     页数
     * @param pageSize    查询数量上限
     * @param handle      查询是否成功回调
     * @return Parrot
     */
    public MLParrot searchUsers(Map<String, String> matchParams, String search, int pageNum,
                                int pageSize, DataListHandler<User> handle) {
        apiService.searchUsersAsync(matchParams, search, pageNum, pageSize, handle);
        return this;
    }

    /**
     * 更新当前用户
     *
     * @param num     更新的数值
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot updateUser(int num, DataHandler<Void> handler) {
        apiService.updateUserAsync(clientId, num, handler);
        return this;
    }

    /**
     * 创建或编辑自己的更多信息
     *
     * @param json    扩展信息
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot saveOrUpdateUserExtras(JSONObject json, DataHandler<Void> handler) {
        apiService.setUserAttributesAsync(clientId, json, handler);
        return this;
    }

    /**
     * 自己的更多信息-保存
     *
     * @param json    扩展信息
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot saveUserExtras(JSONObject json, DataHandler<Void> handler) {
        apiService.saveUserAttributesAsync(clientId, json, handler);
        return this;
    }

    /**
     * 自己的更多信息-获取
     *
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot getUserExtras(DataHandler<JSONObject> handler) {
        apiService.getUserAttributesAsync(clientId, handler);
        return this;
    }

    /**
     * 自己的更多信息-删除
     *
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot deleteUserExtras(DataHandler<Void> handler) {
        apiService.deleteUserAttributesAsync(clientId, handler);
        return this;
    }

    /**
     * 根据条件搜索聊天室
     *
     * @param conditions  条件
     * @param searchKey   搜索内容
     * @param number      页数
     * @param limitSearch 查询数量上限
     * @param handle      提交是否成功回调
     * @return Parrot
     */
    public MLParrot searchRooms(Map<String, String> conditions, String searchKey, int number,
                                int limitSearch, DataListHandler<Room> handle) {
        apiService.searchRoomsAsync(conditions, searchKey, number, limitSearch, handle);
        return this;
    }

    /**
     * 根据条件搜索群组
     *
     * @param conditions  条件
     * @param searchKey   搜索内容
     * @param number      页数
     * @param limitSearch 查询数量上限
     * @param handle      提交是否成功回调
     * @return Parrot
     */
    public MLParrot searchGroups(Map<String, String> conditions, String searchKey, int number,
                                 int limitSearch, DataListHandler<Group> handle) {
        apiService.searchGroupsAsync(conditions, searchKey, number, limitSearch, handle);
        return this;
    }

    /**
     * 群聊更多信息-创建或是编辑
     *
     * @param roomId  群聊 Id
     * @param json    扩展信息
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot saveOrUpdateRoomExtras(String roomId, JSONObject json,
                                           DataHandler<Void> handler) {
        apiService.setOrUpdateRoomAttributesAsync(roomId, json, handler);
        return this;
    }

    /**
     * 群聊更多信息-保存
     *
     * @param roomId  群聊 Id
     * @param json    扩展信息
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot saveRoomExtras(String roomId, JSONObject json,
                                   DataHandler<Void> handler) {
        apiService.setRoomAttributesAsync(roomId, json, handler);
        return this;
    }

    /**
     * 群组更多信息-创建或是编辑
     *
     * @param groupId 群组Id
     * @param json    扩展信息
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot saveOrUpdateGroupExtras(String groupId, JSONObject json,
                                            DataHandler<Void> handler) {
        apiService.setOrUpdateGroupAttributesAsync(groupId, json, handler);
        return this;
    }

    /**
     * 群组更多信息-保存
     *
     * @param groupId 群组Id
     * @param json    扩展信息
     * @param handler 提交是否成功回调
     * @return Parrot
     */
    public MLParrot saveGroupExtras(String groupId, JSONObject json,
                                    DataHandler<Void> handler) {
        apiService.setGroupAttributesAsync(groupId, json, handler);
        return this;
    }

    /**
     * 群聊更多信息-获取
     *
     * @param roomId  群聊Id
     * @param handler 获取的群聊更多信息回调
     * @return Parrot
     */
    public MLParrot getRoomExtras(String roomId, DataHandler<JSONObject> handler) {
        // Rooms and groups share apiService.getRoomAttributesAsync. The id alone selects the target, so
        // getRoomExtras and getGroupExtras send the same request for a given id.
        apiService.getRoomAttributesAsync(roomId, handler);
        return this;
    }

    /**
     * 群聊更多信息-删除
     *
     * @param roomId  群聊Id
     * @param handler 删除成功回调
     * @return Parrot
     */
    public MLParrot deleteRoomExtras(String roomId, DataHandler<Void> handler) {
        // deleteRoomExtras and deleteGroupExtras both go through deleteRoomAttributesAsync with only the id.
        apiService.deleteRoomAttributesAsync(roomId, handler);
        return this;
    }

    /**
     * 群组更多信息-获取
     *
     * @param groupId 群聊Id
     * @param handler 获取的群聊更多信息回调
     * @return Parrot
     */
    public MLParrot getGroupExtras(String groupId, DataHandler<JSONObject> handler) {
        apiService.getRoomAttributesAsync(groupId, handler);
        return this;
    }

    /**
     * 群组更多信息-删除
     *
     * @param groupId 群聊Id
     * @param handler 删除成功回调
     * @return Parrot
     */
    public MLParrot deleteGroupExtras(String groupId, DataHandler<Void> handler) {
        apiService.deleteRoomAttributesAsync(groupId, handler);
        return this;
    }

    /**
     * 销毁当前聊天通道
     * <p>
     * 调用后将清除初始化信息，再次发起连接时需重新调用初始化方法。
     */
    public void destroy() {
        // The null checks let destroy run on an instance that was never initialized.
        if (socketService != null) socketService.logout();
        if (apiService != null) apiService.shutdownExecutors();
        // This instance becomes uninitialized, so an init on it builds a new channel, and the
        // static reference is cleared, so the next getInstance builds a new instance. The static
        // credentials in RequestHeaders stay set until the next init.
        initialized = false;
        clientId = null;
        instance = null;
    }
}
