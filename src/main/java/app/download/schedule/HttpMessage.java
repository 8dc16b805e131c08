package app.download.schedule;

import java.util.Hashtable;

/**
 * An HTTP message's headers and body, as HttpMessageUtils.applyToRequest copies them onto a request.
 */
public class HttpMessage {
    public Hashtable<String, String> headers = new Hashtable<>();
    public String body;

    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getBody() {
        return body;
    }
}
