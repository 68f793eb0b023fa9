/*
 * Keeps the app id and key in static fields, shared by every caller and replaced on each
 * setCredentials call. Both defaultHeaders and generateSign read these fields at call time. Each
 * defaultHeaders call builds a new map with X-ML-AppId and a sign stamped with the current time.
 */
package com.dalvomex.im;

import java.util.HashMap;
import java.util.Map;

class RequestHeaders {
    private static String appId;
    private static String appKey;

    static void setCredentials(String appId, String appKey) {
        RequestHeaders.appId = appId;
        RequestHeaders.appKey = appKey;
    }

    static Map<String, String> defaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        putSignHeaders(headers, appId, appKey);
        return headers;
    }

    private static void putSignHeaders(Map<String, String> headers, String appId, String appKey) {
        // The timestamp is epoch milliseconds; it goes both into the hash input and, after the
        // comma, in plain form.
        long timestamp = System.currentTimeMillis();
        // This uses the same "md5(timestamp + appKey),timestamp" format as generateSign.
        String signature = IMUtils.md5(timestamp + appKey) + "," + timestamp;

        headers.put("X-ML-AppId", appId);
        headers.put("X-ML-Request-Sign", signature);

    }

    static String getAppId() {
        return appId;
    }

    static String generateSign() {
        long timestamp = System.currentTimeMillis();
        return IMUtils.md5(timestamp + appKey) + "," + timestamp;
    }

}
