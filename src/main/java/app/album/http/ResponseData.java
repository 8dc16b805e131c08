package app.album.http;

/**
 * A server's JSON answer as HttpRequester reads it: code, message, and result kept as JSON text.
 */
public class ResponseData {
    public final int code;
    public final String message;
    public final String result;

    public ResponseData(int code, String message, String result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }
}
