/*
 * Sends HTTP GET and POST requests with retries and turns the responses into Outcome or Reply
 * values. The public get and post methods wrap an opening call in a RequestExecutor and hand it to
 * executeRequest, which owns the attempt loop, optional AES decryption and unwrapping of the JSON
 * into ResponseData. getWithRetry and postWithRetry keep their own loops and return the raw HTTP
 * code and body instead. In every loop only a thrown exception leads to another attempt, with an
 * optional sleep between attempts, while any HTTP response ends the loop.
 */
package app.album.http;

import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.encrypt.AESEncryptHelper;
import app.status.ResultCode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {
    /**
     * Timeout in milliseconds that get and postForm pass down; postBytes uses 60_000 instead.
     */
    final int defaultTimeout = 10_000;

    private Logger log = Logger.getLogger("NetRequestUtil");
    /**
     * JSON keys that, when all three are present, mark a body as the server's code/msg/result
     * envelope.
     */
    private final String codeKey = "code";
    private final String msgKey = "msg";
    private final String resultKey = "result";

    private Outcome executeByteArrayRequest(RequestExecutor executor, String uri, Map<String, String> headers, byte[] data, int offset, int length, int maxTryCount, boolean needParseCode, boolean needDecrypt,int timeout, int tryInterval) {
        Map<String, String> realHeaders = headers;

        log.debug("executeByteArrayRequest:" + uri);
        // Content-Type defaults to a binary stream type only when there is a body to send; a
        // caller-supplied map is changed in place, and a null map is replaced only when a header
        // must be added.
        if (data != null && data.length > 0) {
            if (realHeaders == null) {
                realHeaders = new HashMap<>();
            }
            if (!realHeaders.containsKey("Content-Type")) {
                realHeaders.put("Content-Type", ContentType.App_Stream.getContentType());
            }
        }
        return executeRequest(executor, uri, realHeaders, data, offset, length, maxTryCount, needParseCode, needDecrypt, timeout, tryInterval);
    }

    /**
     * Runs up to maxTryCount attempts and returns the status of the last attempt together with the
     * parsed body, if any; with a maxTryCount of 0 no request is sent and the result is Ok with
     * null data.
     */
    private Outcome executeRequest(RequestExecutor executor, String uri, Map<String, String> headers, byte[] data, int offset, int length, int maxTryCount, boolean needParseCode, boolean needDecrypt,int timeout, int tryInterval) {
        StatusCode netRequestError = StatusCode.Ok;
        ResponseData apiResponse = null;
        String respBody = null;

        for (int i = 0; i < maxTryCount; i++) {
            try {

                if (uri != null && !uri.endsWith("/api/Message/AddSingleMessage")) {
                    log.debug("executeRequest:" + uri);
                }
                // The executor decides the HTTP method and how the data is written; offset and
                // length are passed through for it to use or ignore.
                HttpURLConnection httpConn = executor.execute(uri, headers, data, offset, length, timeout);

                int resp = httpConn.getResponseCode();
                if (resp == HttpURLConnection.HTTP_OK) {
                    netRequestError = StatusCode.Ok;
                    respBody = HttpUtil.readBody(httpConn);
                    // Decryption runs only on a non-empty body, and the decrypted text is checked
                    // again before parsing.
                    if (!TextUtils.isEmpty(respBody)) {
                        if(needDecrypt){
                            respBody = AESEncryptHelper.decrypt(respBody);
                        }
                        if (!TextUtils.isEmpty(respBody)) {
                            try {

                                JSONObject jsonObject = new JSONObject(respBody);
                                // A body with code, msg and result becomes a ResponseData holding
                                // those values; any other JSON object is kept whole as the result
                                // with code 0, so callers that require code 0 still accept it.
                                if (jsonObject.has(codeKey) && jsonObject.has(msgKey) && jsonObject.has(resultKey)) {
                                    apiResponse = new ResponseData(
                                            jsonObject.has(codeKey) ? jsonObject.getInt(codeKey) : ResultCode.Unknown.getNumber(),
                                            jsonObject.has(msgKey) ? jsonObject.getString(msgKey) : null,
                                            jsonObject.has(resultKey) ? jsonObject.getString(resultKey) : null
                                    );
                                } else {
                                    apiResponse = new ResponseData(0, null, respBody);
                                }

                                if (needParseCode) {
                                    if (apiResponse.code != 0) {
                                        TextUtils.isEmpty(apiResponse.message);
                                    }
                                }
                            } catch (JSONException ex) {
                                // A body that is not a JSON object leaves the data null, yet the
                                // attempt still counts as Ok and ends the loop without another
                                // try.
                                ex.printStackTrace();
                                log.warn("Json parse failed:" + ex.getMessage());
                            }
                        }
                    }

                    break;
                }
                // Any other HTTP status also ends the loop: it is reported as Unknown with null
                // data and is not retried.
                netRequestError = StatusCode.Unknown;
                log.warn("http error, code:" + resp + " message:" + httpConn.getResponseMessage());
                break;
            } catch (IOException ex) {
                log.debug(ex.toString());
                ex.printStackTrace();
                // Only failures raised as exceptions reach this point and lead to another attempt;
                // an IOException is mapped to a specific status, anything else to Unknown.
                netRequestError = classifyIoException(ex);
            } catch (Exception ex) {
                ex.printStackTrace();
                netRequestError = StatusCode.Unknown;
            }

            // The pause follows every failed attempt, the last one included, so a call in which
            // every attempt fails waits tryInterval once per attempt.
            if (tryInterval > 0) {
                try {
                    Thread.sleep(tryInterval);
                } catch (Exception ex) {
                    log.debug("executeRequest try to sleep fail , ex:" + ex.toString());
                }
            }
        }

        // The two resource JSON endpoints are left out of this debug log, as the message endpoint
        // is left out of the one above.
        if (uri != null && !uri.endsWith("resource/wallpaper/wallpaper.json") && !uri.endsWith("resource/music/music.json")) {
            log.debug("executeRequest, NetRequestError:" + netRequestError + " body:" + respBody);
        }
        return new Outcome(netRequestError, apiResponse);
    }

    private Outcome executeFormRequest(RequestExecutor executor, String uri, Map<String, String> headers, String jsonBody,
                    ContentType contentType, int maxTryCount, boolean needParseCode, boolean needDecrypt, int timeout, int tryInterval) {
        byte[] data = null;
        Map<String, String> realHeaders = headers;

        // An empty or null body sends no data and leaves the headers untouched; otherwise the body
        // is AES-encrypted when needDecrypt is set, so the same flag governs both the request and
        // the response.
        if (!TextUtils.isEmpty(jsonBody)) {
            final ContentType ct = ContentType.Multipart_Form;
            if (needDecrypt) {
                jsonBody = AESEncryptHelper.encrypt(jsonBody);
                data = jsonBody.getBytes();
            } else {
                data = jsonBody.getBytes();
            }
            if (realHeaders == null) {
                realHeaders = new HashMap<>();
            }
            if (!realHeaders.containsKey("Content-Type")) {
                // The Content-Type comes from the contentType argument unless the caller already
                // set one, and App_Json also gets a Charset header.
                realHeaders.put("Content-Type", contentType.getContentType());
            }
            if (ContentType.App_Json == contentType) {
                realHeaders.put("Charset", "UTF-8");
            }
        }
        return executeRequest(executor, uri, realHeaders, data, 0, data != null ? data.length : 0, maxTryCount, needParseCode, needDecrypt, timeout, tryInterval);
    }

    private HttpURLConnection openGet(String uri, Map<String, String> headers, int timeout) throws IOException {
        return HttpUtil.openConnection(uri, headers, null, 0, 0, "GET", timeout);
    }

    /**
     * SocketTimeoutException is a subclass of InterruptedIOException, so it has to be tested first
     * to map to NetworkTimeOut.
     */
    private StatusCode classifyException(Exception ex) {
        if (ex instanceof SocketTimeoutException) {
            return StatusCode.NetworkTimeOut;
        }
        if (ex instanceof InterruptedIOException) {
            return StatusCode.ServerNetworkFailed;
        }
        // Only the exact message "Connection refused" is recognised; any other message falls
        // through to ClientNetworkFailed.
        if ("Connection refused".equals(ex.getMessage())) {
            return StatusCode.ServerClosed;
        }
        return StatusCode.ClientNetworkFailed;
    }

    /**
     * Used by executeRequest; since there is no separate timeout test here, a
     * SocketTimeoutException falls under InterruptedIOException and maps to ServerNetworkFailed.
     */
    private StatusCode classifyIoException(IOException ex) {
        if (ex instanceof InterruptedIOException) {
            return StatusCode.ServerNetworkFailed;
        }
        if ("Connection refused".equals(ex.getMessage())) {
            return StatusCode.ServerClosed;
        }
        return StatusCode.ClientNetworkFailed;
    }

    private HttpURLConnection openPost(String uri, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException {
        return HttpUtil.openConnection(uri, headers, data, offset, length, "POST", timeout);
    }

    public Outcome get(String requestUrl, Map<String, String> headers,int maxTryCount, boolean needParseJson, boolean needDecrypt,int tryInterval) {
        return getWithTimeout(requestUrl, headers,maxTryCount,needParseJson,needDecrypt,defaultTimeout,tryInterval);
    }

    public Outcome getWithTimeout(String requestUrl, Map<String, String> headers,int maxTryCount, boolean needParseJson, boolean needDecrypt,int timeout,int tryInterval) {
        // The anonymous executor ignores the data arguments, since executeRequest passes none for
        // a GET.
        return executeRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection execute(String uri, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException {
                return openGet(uri, headers, timeout);
            }
        }, requestUrl, headers, null, 0, 0, maxTryCount, needParseJson, needDecrypt, timeout, tryInterval);
    }

    public Outcome postForm(String requestUrl, Map<String, String> headers, String jsonBody,
                    ContentType contentType, int maxTryCount, boolean needParseCode, boolean needDecrypt, int tryInterval) {
        return executeFormRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection execute(String uri, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException {
                // Sends the whole encoded body and ignores the offset and length it is given;
                // executeFormRequest passes 0 and the full length anyway.
                return openPost(uri, headers, data, 0, data != null ? data.length : 0, timeout);
            }
        }, requestUrl, headers, jsonBody, contentType, maxTryCount, needParseCode, needDecrypt, defaultTimeout, tryInterval);
    }

    /**
     * Sends the bytes from offset up to offset+length with a 60-second timeout; needDecrypt
     * applies only to the response here, because the bytes are sent as given.
     */
    public Outcome postBytes(String requestUrl, Map<String, String> headers, byte[] data, int offset, int length, int maxTryCount, boolean needParseCode, boolean needDecrypt, int tryInterval) {
        log.debug("executePostRequest:"+ requestUrl);
        return executeByteArrayRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection execute(String uri, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException {
                return openPost(uri, headers, data, offset, length, timeout);
            }
        }, requestUrl, headers, data, offset, length, maxTryCount, needParseCode, needDecrypt, 60_000, tryInterval);
    }

    /**
     * Returns the HTTP code and body for any response, reading the error stream for codes other
     * than 200, with status Ok. Only exceptions are retried. If every attempt throws, or
     * maxTryCount is 0, the reply has code -1, a null body and the last status, which is Ok when
     * no attempt ran.
     */
    public Reply getWithRetry(String requestUrl, Map<String, String> headers,int maxTryCount,int timeout,int tryInterval) {
        Reply reply = null;
        StatusCode netRequestError = StatusCode.Ok;
        for (int i = 0; i < maxTryCount; i++) {
            try {
                HttpURLConnection httpConn = openGet(requestUrl, headers,timeout);
                int resp = httpConn.getResponseCode();
                String respBody;
                if (resp == HttpURLConnection.HTTP_OK) {
                    respBody = HttpUtil.readBody(httpConn);
                } else {
                    respBody = HttpUtil.readErrorBody(httpConn);
                }
                reply = new Reply(resp, respBody, StatusCode.Ok);
                break;
            } catch (SocketTimeoutException ex) {
                netRequestError = StatusCode.NetworkTimeOut;
            } catch (Exception ex) {
                netRequestError=classifyException(ex);
            }

            if (tryInterval > 0) {
                try {
                    Thread.sleep(tryInterval);
                } catch (Exception ex) {

                }
            }
        }
        return reply == null ? new Reply(-1, null, netRequestError) : reply;
    }

    /**
     * Works like getWithRetry but POSTs a UTF-8 body, and reads the normal response stream for
     * both 200 and 201.
     */
    public Reply postWithRetry(String requestUrl, Map<String, String> headers,String body, ContentType contentType, int maxTryCount,int timeout,int tryInterval) {
        Reply reply = null;
        StatusCode netRequestError = StatusCode.Ok;
        Map<String, String> realHeaders = headers;
        for (int i = 0; i < maxTryCount; i++) {
            try {
                // The Content-Type default is written into the caller's map, or into a new one
                // when that is null, on the first attempt; later attempts find it already set.
                if (realHeaders == null) {
                    realHeaders = new HashMap<>();
                }

                if (!realHeaders.containsKey("Content-Type")) {
                    realHeaders.put("Content-Type", contentType.getContentType());
                }
                byte[] data=null;
                if (body != null) {
                    data = body.getBytes(StandardCharsets.UTF_8);
                }
                HttpURLConnection httpConn = openPost(requestUrl, realHeaders, data, 0, data != null ? data.length : 0, timeout);
                int resp = httpConn.getResponseCode();
                String respBody;
                if (resp == HttpURLConnection.HTTP_OK || resp == HttpURLConnection.HTTP_CREATED) {
                    respBody = HttpUtil.readBody(httpConn);
                } else {
                    respBody = HttpUtil.readErrorBody(httpConn);
                }
                reply = new Reply(resp, respBody, StatusCode.Ok);
                break;
            } catch (SocketTimeoutException ex) {
                netRequestError = StatusCode.NetworkTimeOut;
            } catch (Exception ex) {
                netRequestError=classifyException(ex);
            }

            if (tryInterval > 0) {
                try {
                    Thread.sleep(tryInterval);
                } catch (Exception ex) {

                }
            }
        }
        return reply == null ? new Reply(-1, null, netRequestError) : reply;
    }

    /**
     * Lets executeRequest keep one retry and parsing loop while each public method supplies how
     * its connection is opened and its body is written.
     */
    private interface RequestExecutor {

        HttpURLConnection execute(String uri, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException;
    }
}
