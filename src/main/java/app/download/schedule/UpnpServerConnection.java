/*
 * Server connection that parses incoming requests with UpnpRequestFactory, so the UPnP methods are
 * accepted.
 */
package app.download.schedule;

import org.apache.http.HttpRequestFactory;
import org.apache.http.impl.DefaultHttpServerConnection;

public class UpnpServerConnection extends DefaultHttpServerConnection {

	@Override
	protected HttpRequestFactory createHttpRequestFactory() {
		return new UpnpRequestFactory();
	}
	
}
