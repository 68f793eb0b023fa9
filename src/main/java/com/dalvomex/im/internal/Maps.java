/*
 * Builds a HashMap from alternating key and value arguments; for example, newMap("a","1","b","2")
 * gives {a=1, b=2}.
 */
package com.dalvomex.im.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple map utils
 */
public class Maps {

    public static Map<String, String> newMap(String... kv) {
        final Map<String, String> map = new HashMap<>();
        // An odd argument count throws ArrayIndexOutOfBoundsException on kv[i + 1]; a repeated key
        // keeps its last value.
        for (int i = 0, count = kv.length; i < count; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

}
