/*
 * Assembles URL strings on Android's Uri.Builder. newBuilder splits the scheme from the host, path
 * appends encoded segments, the param methods add query pairs and can skip empty values, and build
 * renders the result.
 */
package com.dalvomex.im.internal;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

/**
 * simple url builder
 */
public class URLBuilder {

    private Uri.Builder uriBuilder;

    private URLBuilder(String scheme, String host) {
        // encodedAuthority uses the host text as given, without encoding it.
        uriBuilder = new Uri.Builder().scheme(scheme).encodedAuthority(host);
    }

    /**
     * @param schemeHost scheme and host, like http://host.example
     */
    public static URLBuilder newBuilder(String schemeHost) {
        final String[] parts = schemeHost.split(":", 2);
        return new URLBuilder(parts[0], parts[1].replaceAll("^/+|/+$", ""));
    }

    public URLBuilder param(String key, String value) {
        // A null value is sent as an empty parameter ("key="); paramIfExist leaves such a value
        // out instead.
        uriBuilder.appendQueryParameter(key, value == null ? "" : value);
        return this;
    }

    public URLBuilder paramIfExist(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            param(key, value);
        }
        return this;
    }

    public URLBuilder paramIfExist(String key, int value) {
        String _value = null;
        // Zero counts as absent, so paramIfExist("page", 0) adds nothing, while 3 adds "page=3".
        if (value != 0) {
            _value = "" + value;
        }
        paramIfExist(key, _value);
        return this;
    }

    public URLBuilder path(String path) {
        uriBuilder.appendPath(path);
        return this;
    }

    public URLBuilder query(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return this;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Entries with null or empty values are skipped, and the pairs follow the map's
            // iteration order.
            paramIfExist(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public String build() {
        final Uri uri = uriBuilder.build();
        return uri.toString();
    }
}
