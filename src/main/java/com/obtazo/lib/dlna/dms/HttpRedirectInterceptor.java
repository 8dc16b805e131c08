/*
 * Proxies a remote media URL into a local AsyncHttpServer response so that a DLNA renderer can
 * stream it. Both methods ask for the whole resource from byte 0 and accept a 200 or 206 status.
 * They then copy the upstream Content-Length, add fixed DLNA and video/mp4 headers, and hand the
 * upstream body to sendStream. redirectStream uses HttpUtils.openConnection and follows one 302 by
 * hand. redirectStreamOkHttp, the one LocalMediaServer calls, goes through the shared
 * OkHttpClientManager client. Any exception turns the response code into 404.
 */
package com.obtazo.lib.dlna.dms;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.apache.log4j.Logger;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public class HttpRedirectInterceptor {

    private static Logger Log4j = Logger.getLogger(HttpRedirectInterceptor.class.getSimpleName());
    private static HashMap<String, HttpURLConnection> cachedConnections =
            new HashMap<String, HttpURLConnection>();

    /**
     * openConnection turns automatic redirects off, so this method follows a single 302 itself: it
     * reads the Location header and reconnects with the same headers and method. A second 302 in a
     * row falls into the non-200 branch, which only disconnects. The 3000 ms timeout applies to
     * both connecting and reading.
     */
    public static void redirectStream(String url, String method, final AsyncHttpServerRequest request,
            final AsyncHttpServerResponse response) {
        try {
            HttpURLConnection conn;
            int sc = 0;
            HashMap<String, String> reqProp = new HashMap<>();
            // An open-ended range starting at byte 0 asks for the whole resource. Servers that
            // honour ranges answer 206 and others answer 200, and both are accepted below.
            reqProp.put("range", "bytes=0-");
            reqProp.put("Connection", "Keep-Alive");
            conn = HttpUtils.openConnection(url, reqProp, null, 0, 0, method, 3000);
            sc = conn.getResponseCode();

            if (sc == 302) {
                Map<String, String> headers = HttpUtils.getHttpResponseHeader(conn);
                conn.disconnect();
                url = headers.get("Location");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                conn = HttpUtils.openConnection(url, reqProp, null, 0, 0, method, 3000);
                sc = conn.getResponseCode();
            }

            if (sc == 206 || sc == 200) {
                Map<String, String> headers = HttpUtils.getHttpResponseHeader(conn);
                long contentLength = 0l;
                // Header names are compared without regard to case. If no Content-Length is
                // present, or it is 0, nothing is streamed. A value that is not a number throws,
                // which the catch turns into a 404.
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey()
                            .equalsIgnoreCase("Content-Length")) {
                        contentLength = Long.valueOf(entry.getValue());
                    }
                }

                response.getHeaders().add("CONTENTFEATURES.DLNA.ORG",
                        "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                response.getHeaders().add("CONTENT-TYPE", "video/mp4");

                if (contentLength > 0) {
                    InputStream in = conn.getInputStream();
                    if (null != in) {
                        // sendStream takes over reading the upstream body for contentLength bytes,
                        // so the connection is not disconnected on this path.
                        response.sendStream(new BufferedInputStream(in), contentLength);
                    }
                } else {
                    Log4j.debug("------AsyncHttpServer:error: ");
                    conn.disconnect();
                }
            } else {
                conn.disconnect();
            }
        } catch (Exception e) {
            response.code(404);
            e.printStackTrace();
        }
        // Runs after success, after a non-200 status and after the catch. The status is whichever
        // one the caller or the catch block set.
        response.end();
    }

    /**
     * Follows the same flow as redirectStream but uses the shared OkHttp client and its 15-second
     * timeouts. The Response from getRawSync is closed on the non-200 and zero-length paths; on
     * the streaming path its body is handed to sendStream.
     */
    public static void redirectStreamOkHttp(String url, String method, final AsyncHttpServerRequest request,
            final AsyncHttpServerResponse response) {
        try {
            Response conn;
            int sc = 0;
            HashMap<String, String> reqProp = new HashMap<>();
            reqProp.put("range", "bytes=0-");
            reqProp.put("Connection", "Keep-Alive");
            conn = OkHttpClientManager.getRawSync(url, reqProp);
            sc = conn.code();
            if (sc == 302) {
                HttpUtils.getOkHttpResponseHeader(conn);
                conn.close();
                // the redirect is not followed here; the request ends with 404
                throw new NullPointerException();
            }

            if (sc == 206 || sc == 200) {
                Map<String, String> headers = HttpUtils.getOkHttpResponseHeader(conn);
                long contentLength = 0l;
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase("Content-Length")) {
                        contentLength = Long.valueOf(entry.getValue());
                    }
                }
                response.getHeaders().add("CONTENTFEATURES.DLNA.ORG",
                        "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                response.getHeaders().add("CONTENT-TYPE", "video/mp4");

                if (contentLength > 0) {
                    InputStream in = conn.body().byteStream();
                    if (null != in) {
                        response.sendStream(new BufferedInputStream(in), contentLength);
                    }
                } else {
                    Log4j.debug("------AsyncHttpServer:error: ");
                    conn.close();
                }
            } else {
                conn.close();
            }
        } catch (Exception e) {
            response.code(404);
            e.printStackTrace();
        }
        response.end();
    }

}
