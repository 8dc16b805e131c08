/*
 * Helpers for outgoing calls over HttpURLConnection. openConnection sets the method, timeouts,
 * headers and an optional body, then connects. readBody or readErrorBody then turns the success or
 * error stream into a string. readBody closes the stream and disconnects, so it must be the last
 * call on that connection.
 */
package app.album.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class HttpUtil {
    /**
     * Returns "" when the connection has no error stream. Lines are decoded as UTF-8 and joined
     * without their line breaks. The connection is left open.
     */
    public static String readErrorBody(HttpURLConnection urlConnection) throws IOException {
        InputStream in = urlConnection.getErrorStream();
        if (in == null) {
            return "";
        }
        BufferedReader rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        rd.close();
        return result.toString();


    }


    static String readBody(HttpURLConnection urlConnection) throws IOException {

        // For a 4xx or 5xx status getInputStream throws IOException. This happens before the try
        // block, so the connection is not disconnected then, and the body can be read with
        // readErrorBody.
        InputStream in = urlConnection.getInputStream();
        try {
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(in, Charset.forName("UTF-8")));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } finally {
            in.close();
            urlConnection.disconnect();
        }
    }



    /**
     * timeout, in milliseconds, applies to both connecting and each read. Redirects are not
     * followed, so a 3xx reply comes back to the caller unchanged.
     */
    static  HttpURLConnection openConnection(String urlString, Map<String, String> headers, byte[] body, int off, int length, String method, int timeout) throws IOException {

        URL url = new URL(urlString);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        urlConnection.setInstanceFollowRedirects(false);

        if (headers != null && !headers.isEmpty()) {
            for(String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }
        }


        // A body is written only when the array is non-empty, length is positive and off lies in
        // the range 0 to length minus 1. Otherwise the request goes out with no body.
        if (body != null && body.length > 0 && length > 0 && off >= 0 && off < length) {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Length", String.valueOf(length));

            // getOutputStream already opens the connection, so when a body is sent the later
            // connect() call has no further effect.
            OutputStream out = urlConnection.getOutputStream();
            out.write(body, off, length);
            out.flush();
            out.close();
        }

        urlConnection.connect();
        return urlConnection;
    }
}
