/*
 * Wraps one lazily created OkHttpClient, with 15-second connect, read and write timeouts, behind
 * static helpers for synchronous GET and JSON POST requests. Each helper turns its header input
 * into okhttp3.Headers, gets the shared instance through getInstance and runs the call on the
 * calling thread, blocking it until the response arrives. Helpers that return a Response leave it
 * open, and the caller must close it.
 */
package com.obtazo.lib.dlna.dms;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds a single shared OkHttpClient.
 */
public class OkHttpClientManager {

    /**
     * Content type applied to postSync request bodies.
     */
    public static MediaType MEDIATYPE_JSON =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * Declared volatile so that the double-checked locking in getInstance never publishes a partly
     * built manager to another thread.
     */
    private static volatile OkHttpClientManager instance;
    private OkHttpClient m_OkHttpClient;

    private OkHttpClientManager() {
        m_OkHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    private Response _getSync(String url, Headers headers) throws IOException {
        Request request = new Request.Builder()
                .headers(headers)
                .url(url)
                .build();
        return m_OkHttpClient.newCall(request).execute();
    }

    private Response _postSync(String url, Headers headers,
            String jsonBody) throws IOException {
        RequestBody requestBody = RequestBody.create(MEDIATYPE_JSON, jsonBody);
        Request request = new Request.Builder()
                .headers(headers)
                .url(url)
                .post(requestBody)
                .build();
        return m_OkHttpClient.newCall(request).execute();
    }

    /**
     * The unsynchronized null check keeps later calls free of locking. The second check inside the
     * lock stops two threads that both saw null from building two clients.
     */
    public static OkHttpClientManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpClientManager.class) {
                if (instance == null) {
                    instance = new OkHttpClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each map entry becomes a "name:value" line, which Headers.Builder splits at the first colon.
     * A null map sends no extra headers. The returned Response is open and must be closed by the
     * caller, as HttpRedirectInterceptor does.
     */
    public static Response getRawSync(String url, HashMap<String, String> headerMap) throws IOException {
        Headers.Builder headerBuilder = new Headers.Builder();
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                headerBuilder.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        Headers header = headerBuilder.build();
        return getInstance()._getSync(url, header);
    }

    public static String getSync(String url, HashMap<String, String> headerMap) throws IOException {
        Headers.Builder headerBuilder = new Headers.Builder();
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                headerBuilder.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        Headers header = headerBuilder.build();
        Response response = getInstance()._getSync(url, header);
        // string() reads the whole body as text and closes it. The status code is not checked, so
        // an error response body is returned as text too.
        if (response != null && response.body() != null) {
            return response.body().string();
        }
        return null;
    }

    /**
     * header must be a single "Name: value" line, because Headers.Builder rejects a line with no
     * colon.
     */
    public static Response getSync(String url, String header) throws IOException {
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add(header);
        Headers headers = headerBuilder.build();
        return getInstance()._getSync(url, headers);
    }


    /**
     * headers is an optional single "Name: value" line, and an empty or null value adds nothing.
     * body is sent with MEDIATYPE_JSON, and the caller must close the returned Response.
     */
    public static Response postSync(String url, String headers, String body) throws IOException {
        Headers.Builder headerBuilder = new Headers.Builder();
        if (!TextUtils.isEmpty(headers)) {
            headerBuilder.add(headers);
        }
        Headers header = headerBuilder.build();
        return getInstance()._postSync(url, header, body);
    }
}
