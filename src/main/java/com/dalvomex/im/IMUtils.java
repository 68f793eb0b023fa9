package com.dalvomex.im;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared helpers: argument checks, the request sign's digest and JSON list conversions.
 */
public class IMUtils {

    /**
     * Throws an IllegalArgumentException naming the argument when it is null.
     */
    static void assertNotNull(Object value, String name) {
        // The message reads "<name> must not be null", so callers pass the argument's own name.
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the text.
     */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // MD5 gives 16 bytes, so the text is always 32 hex characters.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking gives the unsigned value 0 to 255, so byte -1 becomes 255 and prints
                // "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run. Wrapping it
            // spares callers a checked exception.
            throw new RuntimeException(e);
        }
    }

    public static JSONArray convertStringListToJSONArray(List<String> list) {
        // A null list gives null, not an empty array.
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (String s : list) {
            array.put(s);
        }
        return array;
    }

    public static List<String> convertJSONArrayToStringList(JSONArray array) throws JSONException {
        // A null array gives null, not an empty list.
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // If one element fails, the JSONException leaves the method and no partial list is
            // returned.
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Turns the argument of socket.io's connect_error into a ParrotException.
     */
    static ParrotException toParrotException(Object error) {
        if (error instanceof Throwable) {
            return new ParrotException((Throwable) error);
        }
        // Anything that is not a Throwable becomes its text, and null becomes "null".
        return new ParrotException(String.valueOf(error));
    }
}
