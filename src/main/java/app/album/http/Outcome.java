/*
 * Immutable pairing of a StatusCode with the ResponseData that came with it; nothing here rejects
 * null.
 */
package app.album.http;

public class Outcome {
    public final StatusCode status;
    public final ResponseData data;

    public Outcome(StatusCode status, ResponseData response) {
        this.status = status;
        this.data = response;
    }
}
