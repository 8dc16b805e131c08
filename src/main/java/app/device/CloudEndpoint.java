package app.device;

import java.net.URI;

/**
 * The one setting for where the cloud drive and sign-in requests go. Unset, each URL keeps its
 * drive's own host; with the system property "cloud.endpoint" set to a base such as
 * "http://127.0.0.1:8080", the scheme and host of every such URL are replaced by it and path and
 * query are kept.
 */
public final class CloudEndpoint {
    public static final String PROPERTY = "cloud.endpoint";

    private CloudEndpoint() {
    }

    public static String url(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        return base + uri.getRawPath() + (query == null ? "" : "?" + query);
    }
}
