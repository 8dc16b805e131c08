/*
 * Sends blocking or background HTTP GET, POST and PUT requests with retries and turns each outcome
 * into a NetRequestResult that pairs a NetRequestError with an optional ResponseResult. Each
 * public method wraps a get, post or put call in a RequestExecutor. String bodies then pass
 * through executeStringRequest (optional encryption plus Content-Type and Charset headers) and
 * byte bodies through executeByteArrayRequest (a stream Content-Type default), and both end in the
 * shared executeRequest loop. That loop opens the connection through HttpUtils, reads and
 * optionally decrypts the reply, and unpacks a code/msg/result JSON envelope when one is present.
 * The async variants run the same synchronous path inside a NetRequestTask and hand the result to
 * a listener.
 */
package com.obtazo.swiftlink.mirror.tv.http;

import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.tv.encrypt.EncryptHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class NetRequestUtil
{
    private static final Logger LOGGER = Logger.getLogger(NetRequestUtil.class);
    /**
     * Lets the shared retry loop open a connection without knowing the HTTP method; each
     * implementation picks get, post or put and may ignore the body arguments, as the GET ones do.
     */
    private interface RequestExecutor
    {
        HttpURLConnection executeRequest(final String url, final Map<String, String> headerMap,
                                         byte[] content, int pos, int length, int timeoutMillisecond) throws IOException;
    }

    /**
     * Default timeout in milliseconds, passed on to HttpUtils.openConnection by every public
     * method that takes no explicit timeout.
     */
    private static final int HTTP_TIMEOUT = 10000;
    /**
     * Keys of the JSON reply envelope; a reply is treated as an envelope only when it has all
     * three.
     */
    private static final String KEY_RESULT = "result";
    private static final String KEY_MSG = "msg";
    private static final String KEY_CODE = "code";

    /**
     * Opens a GET connection with the default timeout and returns it unread, so the caller must
     * read the response and disconnect it; if opening throws an IOException, the stack trace is
     * printed and null is returned.
     */
    public static HttpURLConnection openGetConnection(final String url, final Map<String, String> headerMap) {
        HttpURLConnection conn = null;
        try {
            conn = get(url, headerMap, HTTP_TIMEOUT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Uses the default timeout and goes through the envelope-parsing loop, so isEncrypt controls
     * both encryption of the request and decryption of the reply.
     */
    public static NetRequestResult executeGetRequest(final String url, final Map<String, String> headerMap,
                                                     final int tryCount, final boolean showErrorToast,
                                                     final boolean isEncrypt) {
        return executeGetRequest(url, headerMap, tryCount, showErrorToast, isEncrypt, HTTP_TIMEOUT);
    }

    public static NetRequestResult executeGetRequest(final String url, final Map<String, String> headerMap,
                                                     final int tryCount, final boolean showErrorToast,
                                                     final boolean isEncrypt, final int timeoutMillisecond) {
        return executeRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String url, Map<String, String> headerMap,
                                                    byte[] content, int pos, int length, int timeoutMillisecond) throws IOException
            {
                // A GET sends no body, so the content, pos and length handed to the executor are
                // ignored here.
                return get(url, headerMap, timeoutMillisecond);
            }
        }, url, headerMap, null, 0, 0, tryCount, showErrorToast, isEncrypt, timeoutMillisecond);
    }

    /**
     * Unlike the overloads above, this one reaches the executeRequest overload without isEncrypt:
     * the reply is never decrypted or parsed as an envelope and comes back whole as the result
     * with code 0.
     */
    public static NetRequestResult executeGetRequest(final String url, final Map<String, String> headerMap,
                                                     final int tryCount, final boolean showErrorToast) {
        return executeRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String url, Map<String, String> headerMap,
                                                    byte[] content, int pos, int length, int timeoutMillisecond) throws IOException
            {
                return get(url, headerMap, timeoutMillisecond);
            }
        }, url, headerMap, null, 0, 0, tryCount, showErrorToast, HTTP_TIMEOUT);
    }

    public static void executeGetRequestAsync(final String url, final Map<String, String> headerMap,
                                              final int tryCount, final boolean showErrorToast,
                                              final boolean isEncrypt, final NetRequestListener listener) {
        // Runs the five-argument executeGetRequest in doInBackground and passes its result to
        // listener from onPostExecute; with a null listener the result is dropped.
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executeGetRequest(url, headerMap, tryCount, showErrorToast, isEncrypt);
            }

            @Override
            protected void onPostExecute(NetRequestResult requestResult) {
                if (listener != null) {
                    listener.onNetRequestResult(requestResult);
                }
            }
        }.executeTask();
    }

    public static NetRequestResult executePostRequest(final String url, final Map<String, String> headerMap,
                                                      final String content, final ContentType contentType,
                                                      final int tryCount, final boolean showErrorToast,
                                                      final boolean isEncrypt) {
        return executeStringRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String url, Map<String, String> headerMap,
                                                    byte[] content, int pos, int length, int timeoutMillisecond) throws IOException
            {
                // Posts the whole array from offset 0 and ignores the pos and length it receives;
                // executeStringRequest passes the same range (0 to body.length) anyway.
                return post(url, headerMap, content, 0, content != null ? content.length : 0, timeoutMillisecond);
            }
        }, url, headerMap, content, contentType, tryCount, showErrorToast, isEncrypt, HTTP_TIMEOUT);
    }

    public static NetRequestResult executePostRequest(final String url, final Map<String, String> headerMap,
                                                      final byte[] content, final int pos, final int length,
                                                      final int tryCount, final boolean showErrorToast,
                                                      final boolean isEncrypt) {
        // Posts content from pos for length bytes; the Content-Type defaults to the stream type
        // only when content is non-empty.
        return executeByteArrayRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String url, Map<String, String> headerMap,
                                                    byte[] content, int pos, int length, int timeoutMillisecond) throws IOException
            {
                return post(url, headerMap, content, pos, length, timeoutMillisecond);
            }
        }, url, headerMap, content, pos, length, tryCount, showErrorToast, isEncrypt, HTTP_TIMEOUT);
    }

    public static void executePostRequestAsync(final String url, final Map<String, String> headerMap,
                                               final String content, final ContentType contentType,
                                               final int tryCount, final boolean showErrorToast,
                                               final boolean isEncrypt, final NetRequestListener listener) {
        // String-body POST run in the background; same retry, encryption and listener rules as the
        // synchronous version.
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePostRequest(url, headerMap, content, contentType, tryCount, showErrorToast, isEncrypt);
            }

            @Override
            protected void onPostExecute(NetRequestResult requestResult) {
                if (listener != null) {
                    listener.onNetRequestResult(requestResult);
                }
            }
        }.executeTask();
    }

    /**
     * This overload takes tryCount before pos and length, unlike the synchronous byte POST and the
     * byte PUT async overload, so callers passing arguments by position must follow this order.
     */
    public static void executePostRequestAsync(final String url, final Map<String, String> headerMap,
                                               final byte[] content, final int tryCount, final int pos,
                                               final int length, final boolean showErrorToast,
                                               final boolean isEncrypt, final NetRequestListener listener) {
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePostRequest(url, headerMap, content, pos, length, tryCount, showErrorToast, isEncrypt);
            }

            @Override
            protected void onPostExecute(NetRequestResult requestResult) {
                if (listener != null) {
                    listener.onNetRequestResult(requestResult);
                }
            }
        }.executeTask();
    }

    public static NetRequestResult executePutRequest(final String url, final Map<String, String> headerMap,
                                                     final String content, final ContentType contentType,
                                                     final int tryCount, final boolean showErrorToast,
                                                     final boolean isEncrypt) {
        return executeStringRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String url, Map<String, String> headerMap,
                                                    byte[] content, int pos, int length, int timeoutMillisecond) throws IOException
            {
                // Unlike the string POST executor, this one uses the pos and length it receives,
                // which executeStringRequest sets to 0 and the body length.
                return put(url, headerMap, content, pos, length, timeoutMillisecond);
            }
        }, url, headerMap, content, contentType, tryCount, showErrorToast, isEncrypt, HTTP_TIMEOUT);
    }

    public static NetRequestResult executePutRequest(final String url, final Map<String, String> headerMap,
                                                     final byte[] content, final int pos, final int length,
                                                     final int tryCount, final boolean showErrorToast,
                                                     final boolean isEncrypt) {
        // Byte-body PUT; the range and header rules match the byte-body POST above.
        return executeByteArrayRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String url, Map<String, String> headerMap,
                                                    byte[] content, int pos, int length, int timeoutMillisecond) throws IOException
            {
                return put(url, headerMap, content, pos, length, timeoutMillisecond);
            }
        }, url, headerMap, content, pos, length, tryCount, showErrorToast, isEncrypt, HTTP_TIMEOUT);
    }

    public static void executePutRequestAsync(final String url, final Map<String, String> headerMap,
                                               final String content, final ContentType contentType,
                                               final int tryCount, final boolean showErrorToast,
                                               final boolean isEncrypt, final NetRequestListener listener) {
        // String-body PUT run in the background; the listener receives the result only when it is
        // non-null.
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePutRequest(url, headerMap, content, contentType, tryCount, showErrorToast, isEncrypt);
            }

            @Override
            protected void onPostExecute(NetRequestResult requestResult) {
                if (listener != null) {
                    listener.onNetRequestResult(requestResult);
                }
            }
        }.executeTask();
    }

    public static void executePutRequestAsync(final String url, final Map<String, String> headerMap,
                                              final byte[] content, final int pos, final int length,
                                              final int tryCount, final boolean showErrorToast,
                                              final boolean isEncrypt, final NetRequestListener listener) {
        // Byte-body PUT run in the background; the argument order here is pos, length, tryCount.
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePutRequest(url, headerMap, content, pos, length, tryCount, showErrorToast, isEncrypt);
            }

            @Override
            protected void onPostExecute(NetRequestResult requestResult) {
                if (listener != null) {
                    listener.onNetRequestResult(requestResult);
                }
            }
        }.executeTask();
    }

    /**
     * The three helpers below differ only in the method string passed to HttpUtils.openConnection;
     * GET passes no body (null, 0, 0).
     */
    private static HttpURLConnection get(final String url, final Map<String, String> headerMap,
                                         final int timeoutMillisecond) throws IOException
    {
        return HttpUtils.openConnection(url, headerMap, null, 0, 0,
                "GET", timeoutMillisecond);
    }

    private static HttpURLConnection post(final String url, final Map<String, String> headerMap,
                                          final byte[] content, final int pos, final int length,
                                          final int timeoutMillisecond) throws IOException
    {
        return HttpUtils.openConnection(url, headerMap, content, pos, length,
                "POST", timeoutMillisecond);
    }

    private static HttpURLConnection put(final String url, final Map<String, String> headerMap,
                                         final byte[] content, final int pos, final int length,
                                         final int timeoutMillisecond) throws IOException
    {
        return HttpUtils.openConnection(url, headerMap, content, pos, length,
                "PUT", timeoutMillisecond);
    }

    /**
     * Turns a string body into bytes and fills in headers before the shared loop. A null or empty
     * content gives a null body of length 0 and leaves headerMap as it is, which may be null. A
     * non-null caller map is changed in place, so a reused map keeps the added headers.
     */
    private static NetRequestResult executeStringRequest(RequestExecutor executor, final String url,
                                                         Map<String, String> headerMap, final String content,
                                                         final ContentType contentType, final int tryCount,
                                                         boolean showErrorToast, boolean isEncrypt, final int timeoutMillisecond) {
        byte[] body = null;

        if (!TextUtils.isEmpty(content)) {
            ContentType cType = ContentType.Multipart_Form;

            String data = content;
            // The encrypted text is what gets sent; executeRequest decrypts the reply under the
            // same isEncrypt flag.
            if (isEncrypt) {
                data = EncryptHelper.encrypt(data);
            }
            // getBytes() with no argument encodes using the platform default charset.
            body = data.getBytes();

            // A map is created only when a body exists, because the Content-Type header must be
            // stored somewhere.
            if (headerMap == null) {
                headerMap = new HashMap<>();
            }

            // A Content-Type already supplied by the caller wins; otherwise the value comes from
            // contentType.
            if (!headerMap.containsKey("Content-Type")) {
                headerMap.put("Content-Type", contentType.getContentType());
            }

            // charset
            if (ContentType.App_Json == contentType) {
                // Charset is added only for JSON, and unlike Content-Type it overwrites any value
                // the caller set.
                headerMap.put("Charset", "UTF-8");
            }
        }

        // The whole encoded body is sent: offset 0 and its full length, or length 0 when there is
        // no body.
        return executeRequest(executor, url, headerMap, body, 0, body != null ? body.length : 0,
                tryCount, showErrorToast, isEncrypt, timeoutMillisecond);
    }

    /**
     * Passes pos and length through unchecked; the header default depends only on the array being
     * non-empty, whatever length is.
     */
    private static NetRequestResult executeByteArrayRequest(RequestExecutor executor,
                                                            final String url, Map<String, String> headerMap,
                                                            final byte[] content, final int pos, final int length,
                                                            final int tryCount, final boolean showErrorToast,
                                                            final boolean isEncrypt, final int timeoutMillisecond) {
        if (content != null && content.length > 0) {
            if (headerMap == null) {
                headerMap = new HashMap<>();
            }
            if (!headerMap.containsKey("Content-Type")) {
                headerMap.put("Content-Type", ContentType.App_Stream.getContentType());
            }
        }

        return executeRequest(executor, url, headerMap, content, pos, length, tryCount, showErrorToast, isEncrypt, timeoutMillisecond);
    }

    /**
     * Tries up to tryCount times but retries only after an exception; any HTTP status ends the
     * loop, with 200 giving Ok and every other status giving Unknown. errorCode reflects only the
     * last attempt, so three timeouts in a row give ServerNetworkFailed. With tryCount at zero or
     * less nothing is sent, and the result is Ok with a null response.
     */
    private static NetRequestResult executeRequest(RequestExecutor executor, final String url,
                                                   Map<String, String> headerMap,
                                                   final byte[] content, final int pos, final int length,
                                                   final int tryCount, final boolean showErrorToast,
                                                   boolean isEncrypt, final int timeoutMillisecond) {
        NetRequestError errorCode = NetRequestError.Ok;
        ResponseResult result = null;
        String body = null;

        for (int i = 0; i < tryCount; i++) {
            // Declared outside the try so that finally can disconnect it after every attempt,
            // including ones that threw.
            HttpURLConnection conn = null;
            try {
                conn = executor.executeRequest(url, headerMap, content, pos, length,
                        timeoutMillisecond);

                int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    errorCode = NetRequestError.Ok;

                    // Reads the reply as a string through HttpUtils, which may yield null or
                    // empty.
                    body = HttpUtils.getResponse(conn);

                    // Only non-empty replies are decrypted, and only when isEncrypt is set.
                    body = !TextUtils.isEmpty(body) && isEncrypt ? EncryptHelper.decrypt(body) : body;

                    if (!TextUtils.isEmpty(body)) {
                        try {
                            JSONObject resultObject = new JSONObject(body);

                            // For example {"code":0,"msg":"ok","result":{...}} becomes
                            // ResponseResult(0, "ok", result text), while any other JSON object,
                            // such as {"version":"x"}, becomes ResponseResult(0, null, whole
                            // body).
                            boolean isCombineResultObject = resultObject.has(KEY_CODE)
                                    && resultObject.has(KEY_MSG)
                                    && resultObject.has(KEY_RESULT);
                            if (isCombineResultObject) {
                                int code = 1;
                                if (resultObject.has(KEY_CODE)) {
                                    code = resultObject.getInt(KEY_CODE);
                                }

                                String msg = null;
                                if (resultObject.has(KEY_MSG)) {
                                    msg = resultObject.getString(KEY_MSG);
                                }

                                String jsonResult = null;
                                if (resultObject.has(KEY_RESULT)) {
                                    // getString coerces a non-string value to its text, so a
                                    // nested object reaches callers as a JSON string that they
                                    // parse again.
                                    jsonResult = resultObject.getString(KEY_RESULT);
                                }

                                result = new ResponseResult(code, msg, jsonResult);

                                if (showErrorToast && result.mCode != 0) {
                                    if (!TextUtils.isEmpty(result.mMsg)) {

                                    }
                                }
                            } else {
                                result = new ResponseResult(0, null, body);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LOGGER.warn("Json parse failed:" + e.getMessage());
                        }
                    }
                    // A 200 reply ends the loop whether or not the body parsed.
                    break;
                }
                else {
                    // A non-200 status is not retried; the status and message are only logged.
                    errorCode = NetRequestError.Unknown;
                    LOGGER.warn("http error, code:" + responseCode + " message:" + conn.getResponseMessage());
                    break;
                }
            } catch (IOException e) {
                LOGGER.debug(e.toString());
                e.printStackTrace();
                errorCode = getErrorType(e);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = NetRequestError.Unknown;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // The log line includes the whole reply after decryption.
        LOGGER.debug("Net request result, error code:" + errorCode + " body:" + body);
        return new NetRequestResult(errorCode, result);
    }

    /**
     * Same retry and status rules as the overload above, but the reply is never decrypted or
     * parsed: a non-empty body becomes ResponseResult(0, null, body), and an empty body leaves the
     * response null.
     */
    private static NetRequestResult executeRequest(RequestExecutor executor, final String url,
                                                   Map<String, String> headerMap,
                                                   final byte[] content, final int pos, final int length,
                                                   final int tryCount, final boolean showErrorToast,
                                                   final int timeoutMillisecond) {
        NetRequestError errorCode = NetRequestError.Ok;
        ResponseResult result = null;
        String body = null;

        for (int i = 0; i < tryCount; i++) {
            try {
                LOGGER.debug("Execute net request:" + url);
                HttpURLConnection conn = executor.executeRequest(url, headerMap, content, pos, length,
                        timeoutMillisecond);

                int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    errorCode = NetRequestError.Ok;
                    body = HttpUtils.getResponse(conn);
                    if (!TextUtils.isEmpty(body)) {
                        result = new ResponseResult(0, null, body);
                    }
                    break;
                } else {
                    errorCode = NetRequestError.Unknown;
                    LOGGER.warn("http error, code:" + responseCode + " message:" + conn.getResponseMessage());
                    break;
                }
            } catch (IOException e) {
                LOGGER.debug(e.toString());
                e.printStackTrace();
                errorCode = getErrorType(e);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = NetRequestError.Unknown;
            }
        }

        LOGGER.debug("Net request result, error code:" + errorCode + " body:" + body);

        return new NetRequestResult(errorCode, result);
    }

    /**
     * InterruptedIOException, which includes timeouts such as SocketTimeoutException, maps to
     * ServerNetworkFailed; a message exactly equal to "Connection refused" maps to ServerClosed;
     * anything else, such as an unknown host, maps to ClientNetworkFailed.
     */
    private static NetRequestError getErrorType(IOException ex) {
        if (ex instanceof InterruptedIOException) //connection timeout
        {
            return NetRequestError.ServerNetworkFailed;
        } else if ("Connection refused".equals(ex.getMessage())) {
            return NetRequestError.ServerClosed;
        }

        return NetRequestError.ClientNetworkFailed;
    }
}
