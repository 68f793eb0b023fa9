/*
 * Static logging facade: each call is dropped unless enabled is true, which it is not by default,
 * and otherwise goes to the Logger. DefaultLogger writes through Android's Log, and setEnable
 * switches this at runtime.
 */
package com.dalvomex.im;

import android.util.Log;

import com.dalvomex.im.internal.Logger;

import java.util.Arrays;

public class ParrotLog {
    static boolean enabled = false;
    private static Logger logger = new DefaultLogger();

    public static void log(String tag, String buff, Object... args) {
        // The message becomes buff + " ~ " + Arrays.toString(args); for example, log("t", "x", 1,
        // 2) emits "x ~ [1, 2]".
        if (enabled) logger.d(tag, buff + " ~ " + Arrays.toString(args));
    }

    public static void d(String tag, String string) {
        if (enabled) logger.d(tag, string);
    }

    public static void e(String tag, String string) {
        if (enabled) logger.e(tag, string);
    }

    public static void e(String tag, Throwable throwable) {
        if (enabled) logger.e(tag, throwable);
    }

    public static void setEnable(boolean enable) {
        enabled = enable;
    }

    static class DefaultLogger implements Logger {
        private DefaultLogger() {}

        @Override
        public void log(String tag, String buff, Object... args) {
            Log.d(tag, buff + " ~ " + Arrays.toString(args));
        }

        @Override
        public void d(String tag, String string) {
            Log.d(tag, string);
        }

        @Override
        public void e(String tag, String string) {
            Log.e(tag, string);
        }

        @Override
        public void e(String tag, Throwable throwable) {
            // The fixed text "error" is logged along with the throwable's stack trace.
            Log.e(tag, "error", throwable);
        }
    }
}
