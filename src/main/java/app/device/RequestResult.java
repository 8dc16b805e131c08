/*
 * Mutable holder for one request's outcome: result, error code, reason, extra text, timestamp and
 * success flag.
 */
package app.device;

public class RequestResult {
    public String result;
    public ErrorCode2 errorType;
    public String errorReason;
    public String extra;
    public long timestamp;
    public boolean success;

    public RequestResult(boolean success) {
        this.success = success;
    }
}
