/*
 * Checks three things: the MLParrot singleton's init rules, how Message is parsed from a push
 * Intent, and ParrotLog's on/off switch. Each test expects the shared instance to start
 * uninitialised and relies on ParrotTestSupport's peer for setup and teardown.
 */
package com.dalvomex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.dalvomex.im.entity.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Init, the push intent and debug logging.
 */
@RunWith(RobolectricTestRunner.class)
public class MLParrotTest extends ParrotTestSupport {

    @Test
    public void theFirstInitWinsAndLaterOnesAreIgnored() {
        // The no-argument getInstance must return the same object that startPeer built with the
        // callback Handler.
        assertSame(parrot, MLParrot.getInstance());
        assertFalse(parrot.isInited());
        initAccount();
        // Once an init has succeeded, later inits are ignored, including the next one with
        // all-null arguments. That one must not throw, so the inited check comes before argument
        // validation.
        parrot.initWithMLUser("app", "key", "other", "pw");
        parrot.initWithCustomAccount(null, null, null, null);
        assertTrue(parrot.isInited());
        assertEquals("u1", parrot.getClientId());
    }

    @Test
    public void customOptionsAreSignedAndKeepTheirClient() {
        // The builder chain returns the same Options object, and initWithCustomOptions fills in
        // its sign.
        IMSocketService.Options options = parrot.getBaseOptions().app("app").key("key").client("u5");
        parrot.initWithCustomOptions(options);
        assertEquals("u5", parrot.getClientId());
        // The sign takes the form of 32 lowercase hex characters, a comma, then digits.
        assertTrue(options.getSign().matches("[0-9a-f]{32},\\d+"));
    }

    @Test
    public void aNullRequiredArgumentIsRefused() {
        // Each init leaves out an argument it requires, and the last one sets no client.
        // initAccount passes null as its fourth argument and succeeds, so that argument may be
        // null.
        Runnable[] inits = {
                () -> parrot.initWithCustomAccount("app", null, "u1", null),
                () -> parrot.initWithMLUser("app", "key", "carol", null),
                () -> parrot.initWithPhoneNumber("app", "key", null, "1234"),
                () -> parrot.initWithAuth("app", "key", null),
                () -> parrot.initWithGuest(null, "key", "g1", null),
                () -> parrot.initWithCustomOptions(parrot.getBaseOptions().app("app").key("key"))};
        for (Runnable init : inits) {
            try {
                init.run();
                fail("accepted a null argument");
            } catch (IllegalArgumentException expected) {
                // A refused init must leave the instance uninitialised. Otherwise later entries
                // would be silently ignored instead of refused.
                assertFalse(parrot.isInited());
            }
        }
    }

    @Test
    public void pushIntentBecomesAMessage() throws Exception {
        // The push payload sits in the "parrot" extra as JSON with a sender, content and ts.
        Intent intent = new Intent().putExtra("parrot",
                "{\"from\":{\"id\":\"u2\",\"type\":1,\"gid\":\"g1\"},\"content\":{\"media\":0,\"body\":\"hi\"},\"ts\":9}");
        Message message = Message.fromPushIntent(intent);
        assertEquals("g1", message.getFrom().getGid());
        // The test expects a sender that carries a gid to report fromGroup as true.
        assertTrue(message.getFrom().fromGroup());
        assertEquals("hi", message.getContent().getBody());
        assertEquals(9, message.getTs());
        // The parsed message must survive Java serialisation, as it would when passed on as a
        // serializable extra.
        assertEquals("hi", copy(message).getContent().getBody());
        // A missing extra and an unparsable one both yield null rather than an exception.
        assertNull(Message.fromPushIntent(new Intent()));
        assertNull(Message.fromPushIntent(new Intent().putExtra("parrot", "not json")));
    }

    @Test
    public void debugLoggingTurnsOnAndOff() {
        ParrotLog.setEnable(true);
        ParrotLog.d("[Parrot:test]", "on");
        ParrotLog.setEnable(false);
        ParrotLog.d("[Parrot:test]", "off");
        // Only the message logged while enabled reaches ShadowLog.
        assertEquals(1, ShadowLog.getLogsForTag("[Parrot:test]").size());
        assertEquals("on", ShadowLog.getLogsForTag("[Parrot:test]").get(0).msg);
    }
}
