package com.dalvomex.im;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The sign's digest computed independently of IMUtils, to check what the library sends. */
final class IMTestHashes {
    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes the value unsigned, and %032x keeps leading zeros, giving IMUtils' 32
        // characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
