package httpd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's HTTP server base: NanoHTTPD (org.nanohttpd:nanohttpd) does the work; requests reach
 * {@link #serve(ApiRequest)} and answers are NanoHTTPD responses.
 * <p>
 * Setting: the system properties "httpd.host" (address to bind, default all) and "httpd.port"
 * (replaces the port the subclass names; 0 = any free port) point the server elsewhere, e.g. at
 * the loopback of this machine. Neither is set by the app.
 */
public abstract class HttpServer extends NanoHTTPD {

    private final DefaultAsyncRunner runner = new DefaultAsyncRunner();

    public HttpServer(int port) {
        super(System.getProperty("httpd.host"), Integer.getInteger("httpd.port", port));
        setAsyncRunner(runner);
    }

    public abstract ApiResponse serve(ApiRequest request);

    @Override
    public final Response serve(IHTTPSession session) {
        return serve(new ApiRequest(session));
    }

    public boolean isRunning() {
        return isAlive();
    }

    /** Number of client connections being served. */
    public int getCount() {
        return runner.getRunning().size();
    }

    public static ApiResponse newTextResponse(Response.IStatus status, String mimeType, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        String type = mimeType != null && !mimeType.contains("charset") ? mimeType + "; charset=UTF-8" : mimeType;
        return new ApiResponse(status, type, new ByteArrayInputStream(bytes), bytes.length);
    }

    public static ApiResponse newStreamResponse(Response.IStatus status, String mimeType, InputStream data, long length) {
        return new ApiResponse(status, mimeType, data, length);
    }

    /** One request: URI, query parameters, headers (names in lower case) and body. */
    public static class ApiRequest {
        private final IHTTPSession session;

        ApiRequest(IHTTPSession session) {
            this.session = session;
        }

        public String getUri() {
            return session.getUri();
        }

        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        public Map<String, String> getParams() {
            return session.getParms();
        }

        public InputStream getInputStream() {
            return session.getInputStream();
        }

        public InputStream getBody() {
            return session.getInputStream();
        }
    }

    /** A NanoHTTPD response (status, MIME type, body stream of a known length). */
    public static class ApiResponse extends Response {
        protected ApiResponse(IStatus status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }
    }
}
