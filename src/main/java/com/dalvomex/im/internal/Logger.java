/*
 * Logging interface with a leveled log call that takes format arguments, plus tagged debug and
 * error methods.
 */
package com.dalvomex.im.internal;

/**
 * Logger interface
 */
public interface Logger {
    void log(String level, String msg, Object... args);

    void d(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, Throwable e);
}
