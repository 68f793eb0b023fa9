package com.dalvomex.im;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalvomex.im.entity.Friend;
import com.dalvomex.im.entity.Message;
import com.dalvomex.im.entity.MessageBuilder;
import com.dalvomex.im.entity.MessageHistory;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's short example, as an app uses it, run against the chat server (the stub in stubs/):
 * mvn -q test -Dtest=ChatExample [-Dparrot.url=… -Dparrot.app=… -Dparrot.key=… -Dparrot.user=… -Dparrot.peer=…]
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void chat() throws Exception {
        // This is set before any other library call, and it points at the local stub by default.
        MLParrot.baseUrl = System.getProperty("parrot.url", "http://127.0.0.1:3000");
        String me = System.getProperty("parrot.user", "alice");
        String peer = System.getProperty("parrot.peer", "bob");

        // The Handler on this thread's looper goes to getInstance. The thread is quit only after
        // destroy.
        HandlerThread thread = new HandlerThread("parrot");
        thread.start();
        MLParrot parrot = MLParrot.getInstance(new Handler(thread.getLooper()));
        // The last argument, the install id, is left null here.
        parrot.initWithCustomAccount(System.getProperty("parrot.app", "demo"),
                System.getProperty("parrot.key", "demo-key"), me, null);

        parrot.onMessage(new SimpleDataHandler<Message>() {
            @Override
            public void onSuccess(Message message) {
                System.out.println("message from " + message.getFrom().getId() + ": " + message.getContent().getBody());
            }
        });

        CountDownLatch login = new CountDownLatch(1);
        // The printing handler counts down on error too, so a refused login ends the wait as well.
        parrot.login(printing("login", login));
        // await gives up after 20 seconds and its result is not checked, so every step goes on
        // whether or not a reply came.
        login.await(20, TimeUnit.SECONDS);

        CountDownLatch added = new CountDownLatch(1);
        parrot.addFriend(peer, printing("addFriend " + peer, added));
        added.await(20, TimeUnit.SECONDS);

        Thread.sleep(3000); // a peer started at the same time logs in meanwhile
        CountDownLatch sent = new CountDownLatch(1);
        parrot.sendMessage(MessageBuilder.newBuilder().to(peer, true).text("hello " + peer + ", " + me + " here"),
                new SimpleDataHandler<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        System.out.println("sendMessage: acknowledged");
                        sent.countDown();
                    }
                });
        sent.await(20, TimeUnit.SECONDS);

        CountDownLatch friends = new CountDownLatch(1);
        // Both outcomes count down, so a failure does not hold the wait for the full 20 seconds.
        parrot.listFriends(new DataListHandler<Friend>() {
            @Override
            public void onSuccess(List<Friend> data) {
                System.out.println("listFriends: " + data);
                friends.countDown();
            }

            @Override
            public void onError(ParrotException e) {
                System.out.println("listFriends failed: " + e.getCode() + " " + e.getMessage());
                friends.countDown();
            }
        });
        friends.await(20, TimeUnit.SECONDS);

        CountDownLatch recent = new CountDownLatch(1);
        // The current time is passed as ts and 10 as the limit.
        parrot.recentMessages(peer, System.currentTimeMillis(), 10, new DataListHandler<MessageHistory>() {
            @Override
            public void onSuccess(List<MessageHistory> data) {
                System.out.println("recentMessages: " + data);
                recent.countDown();
            }

            @Override
            public void onError(ParrotException e) {
                System.out.println("recentMessages failed: " + e.getCode() + " " + e.getMessage());
                recent.countDown();
            }
        });
        recent.await(20, TimeUnit.SECONDS);

        // This leaves 5 seconds for messages from the peer to print before the channel is torn
        // down.
        Thread.sleep(5000);
        parrot.destroy();
        // quitSafely runs after destroy, so messages already due on the looper are still handled.
        thread.quitSafely();
    }

    private static <T> DataHandler<T> printing(final String what, final CountDownLatch done) {
        return new DataHandler<T>() {
            @Override
            public void onSuccess(T data) {
                System.out.println(what + ": " + data);
                done.countDown();
            }

            @Override
            public void onError(ParrotException e) {
                System.out.println(what + " failed: " + e.getCode() + " " + e.getMessage());
                done.countDown();
            }
        };
    }
}
