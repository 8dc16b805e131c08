/*
 * Mutable holder for a numeric code, a message and a StatusCode, all set together by the
 * constructor.
 */
package app.album.http;

public class Reply {
    public int code;
    public String message;
    public StatusCode status;

    public Reply(int code, String message, StatusCode status) {
        this.code = code;
        this.message = message;
        this.status = status;
    }
}
