/*
 * Sends an IMRequest over HTTP with OkHttp on the calling thread and turns the reply into an
 * IMResponse. execute converts the request with buildRequest, runs it on a per-call client that
 * carries the request's own timeouts, and hands the Response to parseResponse. Transport failures
 * and body-read failures both surface as ParrotException. An HTTP error status does not throw; its
 * code comes back inside the IMResponse.
 */
package com.dalvomex.im;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class IMHttpClient {
    private OkHttpClient client;

    private IMHttpClient() {
        // The connect and read timeouts are 15 seconds each; execute applies each request's own.
        client = new OkHttpClient.Builder().connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS).build();
    }

    public static IMHttpClient create() {
        return new IMHttpClient();
    }

    public IMResponse execute(IMRequest request) throws ParrotException {
        Request req = buildRequest(request);
        Response response;

        // newBuilder derives a client that shares the base client's connection pool and
        // dispatcher, so per-request timeouts cost no new connections.
        Call call = client.newBuilder().connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS).build().newCall(req);
        try {
            // This call blocks until the response headers arrive, and it returns normally for any
            // status code, including 4xx and 5xx.
            response = call.execute();
        } catch (IOException e) {
            throw new ParrotException(e);
        }

        return parseResponse(response);
    }

    Request buildRequest(IMRequest request) {
        Request.Builder builder = new Request.Builder();
        builder.url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        // addHeader appends rather than replaces, so a caller-supplied X-Parrot-Version is sent
        // alongside this one.
        builder.addHeader("X-Parrot-Version", "3");
        RequestBody body = null;
        // With no body, null is passed on, which OkHttp accepts only for methods such as GET that
        // take no body.
        if (request.getBody() != null) {
            body = RequestBody.create(MediaType.parse(request.getBody().getContentType()), request.getBodyString());
        }
        return builder.method(request.getMethodName(), body).build();
    }

    IMResponse parseResponse(Response response) throws ParrotException {
        Map<String, String> headers = new HashMap<>();
        // response.header returns the last value for a name, so repeated headers collapse to a
        // single map entry.
        for (String headerKey : response.headers().names()) {
            headers.put(headerKey, response.header(headerKey));
        }
        byte[] responseBody = null;
        ResponseBody body = response.body();
        if (body != null) {
            try {
                responseBody = body.bytes();
            } catch (IOException e) {
                // A failed read is logged and thrown, as a failed call is.
                ParrotLog.e("[Parrot:IMOKHttpClient]", e);
                throw new ParrotException(e);
            }
        }
        return new IMResponse(responseBody, response.code(), headers);
    }
}
