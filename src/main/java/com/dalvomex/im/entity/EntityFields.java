/*
 * Holds the JSON key names that every entity in this package reads and writes, so a parser and its
 * matching serializer stay in step by sharing one constant.
 */
package com.dalvomex.im.entity;

/**
 * Fields of an interface are compile-time constants, so callers inline the text, and renaming a
 * key needs those callers recompiled.
 */
public interface EntityFields {
    String ID = "id";
    String GID = "gid";
    String INSTALL_IDS = "installs";
    String FRIENDS = "friends";
    String GROUPS = "groups";
    String ROOMS = "rooms";
    String TS = "ts";
    String FROM = "from";
    String TO = "to";
    String SPEAKER = "speaker";
    String CONTENT = "content";
    String MEDIA = "media";
    String BODY = "body";
    String NAME = "name";
    String OWNER = "owner";
    String MEMBERS = "members";
    String TYPE = "type";
    String ONLINE = "online";
    String RECENT = "recent";
    String ATTRIBUTES = "attributes";
    String SESSIONS = "sessions";
    String PUSH = "push";
    String ENABLE = "enable";
    String PREFIX = "prefix";
    String OVERWRITE = "overwrite";
    String SUFFIX = "suffix";
    String REMARK = "remark";
}
