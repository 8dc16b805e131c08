package upnp;

/** A UPnP action error: the code and description the control point gets in the SOAP fault. */
public class ActionException extends Exception {
    private final int errorCode;

    public ActionException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
