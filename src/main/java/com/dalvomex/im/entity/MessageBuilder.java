/*
 * Fluent builder for outgoing messages. The to, toGroup and toRoom methods set the receiver, the
 * remark and push methods adjust options, and a terminal call such as text or image fills the
 * content and returns a Message. Push starts enabled. Among the receiver calls the last one wins,
 * because each overwrites the id and type on the one source object.
 */
package com.dalvomex.im.entity;

public class MessageBuilder {
    private MessageSource source = new MessageSource();
    private MessageContent content = new MessageContent();
    private MessagePush push = new MessagePush();
    private String remark;

    private MessageBuilder() {
    }

    public static MessageBuilder newBuilder() {
        return new MessageBuilder();
    }

    public MessageBuilder to(String receiver, boolean isFriend) {
        source.setId(receiver);
        if (isFriend)
            source.setType(MessageSource.TYPE_FRIEND);
        else
            source.setType(MessageSource.TYPE_STRANGER);
        return this;
    }

    public MessageBuilder toGroup(String groupId) {
        source.setId(groupId);
        source.setType(MessageSource.TYPE_GROUP);
        return this;
    }

    public MessageBuilder toRoom(String roomId) {
        source.setId(roomId);
        source.setType(MessageSource.TYPE_ROOM);
        return this;
    }

    public MessageBuilder remark(String remark) {
        this.remark = remark;
        return this;
    }

    public MessageBuilder disablePush() {
        push.setEnable(false);
        return this;
    }

    public MessageBuilder customPush(String prefix, String overwrite, String suffix) {
        push.setPrefix(prefix);
        push.setOverwrite(overwrite);
        push.setSuffix(suffix);
        return this;
    }


    public Message text(String body) {
        content.setBody(body);
        content.setMedia(MessageContent.MEDIA_TEXT);
        // The builder passes its own source, push and content objects, not copies. Building twice
        // from one builder leaves both messages sharing them, so the second call changes the first
        // message's body and media.
        return new Message(source, push, remark, content);
    }

    public Message image(String media) {
        content.setBody(media);
        content.setMedia(MessageContent.MEDIA_IMAGE);
        return new Message(source, push, remark, content);
    }

    public Message audio(String media) {
        content.setBody(media);
        content.setMedia(MessageContent.MEDIA_AUDIO);
        return new Message(source, push, remark, content);
    }

    public Message video(String media) {
        content.setBody(media);
        content.setMedia(MessageContent.MEDIA_VIDEO);
        return new Message(source, push, remark, content);
    }
}
