/*
 * Holds one HTTP response in one of several shapes: a byte body, an open stream, status and
 * headers only, or a ParrotException in place of any response. Callers check isSuccessful, then
 * turn the byte body into JSON or text with parseResponse, which uses validate to find error
 * payloads; getResponseAsString gives a short prefix of the body for logs. Only the constructors
 * set fields, so the constructor chosen fixes which getters return data.
 */
package com.dalvomex.im;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents http response
 */
public class IMResponse {
    /**
     * Null when the stream or metadata-only constructor was used; parseResponse and
     * getResponseAsString decode only this field, never inputStream.
     */
    private byte[] body;
    private InputStream inputStream;
    private int statusCode;
    private String reason;
    private int totalSize;
    private String contentType;
    private Map<String, String> headers;
    private ParrotException exception;

    public IMResponse(byte[] body, int statusCode, Map<String, String> headers) {
        this.body = body;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    public IMResponse(byte[] body, int statusCode, String reason, int totalSize, String contentType, Map<String, String> headers) {
        this.body = body;
        this.statusCode = statusCode;
        this.reason = reason;
        this.totalSize = totalSize;
        this.contentType = contentType;
        this.headers = headers;
    }

    public IMResponse(InputStream inputStream, int statusCode, String reason, int totalSize, String contentType, Map<String, String> headers) {
        this.inputStream = inputStream;
        this.statusCode = statusCode;
        this.reason = reason;
        this.totalSize = totalSize;
        this.contentType = contentType;
        this.headers = headers;
    }

    public IMResponse(int statusCode, String reason, int totalSize, String contentType, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.reason = reason;
        this.totalSize = totalSize;
        this.contentType = contentType;
        this.headers = headers;
    }

    /**
     * Leaves statusCode at 0, so isSuccessful returns false for a response that wraps an
     * exception.
     */
    public IMResponse(ParrotException ex) {
        this.exception = ex;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getReason() {
        return reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public ParrotException getException() {
        return exception;
    }

    /**
     * Counts 304 Not Modified as success along with every 2xx code: 204 gives true, while 302 or
     * 404 gives false.
     */
    public boolean isSuccessful() {
        return (statusCode >= 200 && statusCode < 300) || statusCode == 304;
    }

    /**
     * Convert http response body to expected object
     *
     * @param clazz expected class
     * @param <T>   expected object type extends JSONObject/JSONArray/String/Void
     * @return the converted given clazz
     */
    public <T> T parseResponse(Class<T> clazz) throws JSONException, ParrotException {
        String responseBody;
        try {
            // If UTF-8 were reported unsupported, the bytes fall back to the platform default
            // charset.
            responseBody = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            responseBody = new String(body);
        }
        if (clazz == JSONObject.class) {
            return (T) new JSONObject(responseBody);
        } else if (clazz == JSONArray.class) {
            // When the body is not an array, it is reread as an object so a server error payload
            // becomes a ParrotException. If that object carries no error, the original array parse
            // error is rethrown; if the body is not an object either, the second JSONException
            // propagates.
            try {
                return (T) new JSONArray(responseBody);
            } catch (JSONException ex) {
                JSONObject resp = new JSONObject(responseBody);
                ParrotException parseException = validate(resp);
                if (null != parseException) {
                    throw parseException;
                }
                throw ex;
            }
        } else if (clazz == String.class) {
            return (T) responseBody;
        } else if (clazz == Void.class) {
            // Void callers need only the request to succeed, so nothing is parsed.
            return (T) null;
        } else {
            throw new RuntimeException("Unable to parse response with the specified Class.");
        }
    }

    public String getResponseAsString() {
        if (null == body) {
            return null;
        }
        String str;
        int size = body.length;
        // The cut is in bytes, so a multibyte UTF-8 character at the boundary decodes to a
        // replacement character rather than throwing.
        final int maxLogBodySize = 200; // limit body size to 200 bytes
        if (size > maxLogBodySize) {
            size = maxLogBodySize;
        }
        try {
            str = new String(body, 0, size, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            str = new String(body, 0, size);
        } catch (Exception e) {
            str = new String(body, 0, size);
        }
        return str;
    }

    /**
     * Returns null unless both errorMessage and errorCode are present and the code is nonzero;
     * {"errorCode":404,"errorMessage":"x"} yields ParrotException(404, "x").
     */
    public static ParrotException validate(JSONObject json) {
        if (!json.has("errorMessage") || !json.has("errorCode")) {
            return null;
        }
        try {
            // errorCode 0 is not treated as an error.
            int code = json.optInt("errorCode");
            // optInt also gives 0 for a code that cannot be read as a number, so such payloads
            // count as no error too.
            if (0 == code) {
                return null;
            }
            return new ParrotException(json.getInt("errorCode"), json.getString("errorMessage"));
        } catch (JSONException e) {
            return new ParrotException(e);
        }
    }
}
