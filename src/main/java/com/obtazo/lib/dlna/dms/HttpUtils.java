/*
 * Small HTTP helpers built on HttpURLConnection and OkHttp's Response. openConnection builds and
 * connects a request with timeouts, redirects turned off, optional headers and an optional body.
 * The two header readers flatten response headers into maps that keep insertion order. getResponse
 * reads a connection's body as UTF-8 text and then releases the connection.
 */
package com.obtazo.lib.dlna.dms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

public class HttpUtils {

    /**
     * Walks the header fields by index until getHeaderField returns null. Index 0 is normally the
     * status line, which is stored under a null key. A repeated header name keeps its first
     * position in the map but ends up holding its last value.
     */
    public static Map<String, String> getHttpResponseHeader(HttpURLConnection connection) {
        Map<String, String> headers = new LinkedHashMap<>();
        int i = 0;
        for (; ; ) {
            String value = connection.getHeaderField(i);
            if (value == null)
                break;
            String key = connection.getHeaderFieldKey(i);
            headers.put(key, value);
            i++;
        }
        return headers;
    }

    /**
     * Repeated names collapse into one entry holding the last value. For example, two Set-Cookie
     * headers leave only the second one in the map.
     */
    public static Map<String, String> getOkHttpResponseHeader(Response response) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; i < response.headers().size(); i++) {
            String key = response.headers().name(i);
            String value = response.headers().value(i);
            headers.put(key, value);
        }
        return headers;
    }

    /**
     * Lines are joined with no separator, so a body of "a\nb" comes back as "ab". The stream is
     * closed and the connection disconnected in the finally block, whether the read succeeds or
     * throws.
     */
    public static String getResponse(HttpURLConnection connection) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            connection.disconnect();
        }
    }

    public static HttpURLConnection openConnection(String url, Map<String, String> reqProp,
            byte[] body,
            int offset, int length, String method, int timeout) throws IOException {
        HttpURLConnection conn;
        URL _url = new URL(url);
        conn = (HttpURLConnection) _url.openConnection();
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        // Redirects are not followed here, so callers see a 3xx status and must read Location
        // themselves, as HttpRedirectInterceptor does.
        conn.setInstanceFollowRedirects(false);
        if (!(reqProp == null || reqProp.isEmpty())) {
            for (String reqField : reqProp.keySet()) {
                conn.setRequestProperty(reqField, reqProp.get(reqField));
            }
        }

        // The body is written only when it is non-empty, length is positive and offset lies in
        // 0..length-1. In that case length bytes starting at offset are sent; for example, offset
        // 0 and length 4 writes body[0..3]. Otherwise the request goes out with no body.
        if (!(body == null || body.length <= 0 || length <= 0 || offset < 0
                || offset >= length)) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Length", String.valueOf(length));
            OutputStream out = conn.getOutputStream();
            out.write(body, offset, length);
            out.flush();
            out.close();

        }
        conn.connect();
        return conn;
    }
}
