/*
 * Builds the JSON replies the album server sends. The static factories fill an ApiResult with a
 * code, an optional message and an optional result map, serialize it through JsonUtils and wrap it
 * in a text response. binary wraps raw bytes as an octet stream instead. toGsonResponse serializes
 * with its own Gson instance rather than JsonUtils.
 */
package app.album.http;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import app.util.JsonUtils;
import httpd.HttpServer.ApiResponse;

/**
 * JSON response body built from the @Expose fields. The HTTP status is always 200, and the
 * outcome is carried in code.
 */
public class ApiResult {
    @Expose
    public int code = 0;
    @Expose
    public String msg = null;
    @Expose
    public Map<String, Object> result = new HashMap();

    public static ApiResponse codeOnly(int code) {
        return build(code, null, null);
    }

    public static ApiResponse codeAndMessage(int code, String message) {
        return build(code, message, null);
    }

    public static ApiResponse build(int code, String message, Map<String, Object> data) {
        ApiResult r = new ApiResult();
        r.code = code;
        // An empty message leaves msg null rather than storing "".
        if (!TextUtils.isEmpty(message)) {
            r.msg = message;
        }
        // Null or empty data leaves result as the initial empty map.
        if (data != null && !data.isEmpty()) {
            r.result.putAll(data);;
        }

        return httpd.HttpServer.newTextResponse(httpd.HttpServer.ApiResponse.Status.OK,
                ContentType.App_Json.getContentType(), JsonUtils.toJson(r));
    }

    /**
     * The stream length is the full array length, so the whole array is sent; a null array throws
     * NullPointerException on data.length.
     */
    public static ApiResponse binary(byte[] data) {
        InputStream is = new ByteArrayInputStream(data);
        long len = data.length;
        return httpd.HttpServer.newStreamResponse(httpd.HttpServer.ApiResponse.Status.OK,
                        ContentType.App_Stream.getContentType(),
                        is, len);
    }

    public ApiResponse toResponse() {
        return httpd.HttpServer.newTextResponse(httpd.HttpServer.ApiResponse.Status.OK,
                ContentType.App_Json.getContentType(), JsonUtils.toJson(this));
    }

    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public ApiResponse toGsonResponse() {
        return httpd.HttpServer.newTextResponse(httpd.HttpServer.ApiResponse.Status.OK,
                ContentType.App_Json.getContentType(), GSON.toJson(this));
    }
}
