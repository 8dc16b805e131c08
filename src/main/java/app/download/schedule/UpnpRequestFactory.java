/*
 * Accepts the UPnP methods NOTIFY, SUBSCRIBE and UNSUBSCRIBE, matched case-insensitively, in both
 * overloads. NOTIFY becomes an entity-enclosing request so its body can be read; SUBSCRIBE and
 * UNSUBSCRIBE get plain requests without a body. Every other method goes to
 * DefaultHttpRequestFactory, which throws MethodNotSupportedException for methods it does not
 * know.
 */
package app.download.schedule;

import org.apache.http.HttpRequest;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

public class UpnpRequestFactory extends DefaultHttpRequestFactory {

	@Override
	public HttpRequest newHttpRequest(String method, String uri) throws MethodNotSupportedException {
		if (method.equalsIgnoreCase("notify")) {
			return new BasicHttpEntityEnclosingRequest(method, uri);
		}
		else if (method.equalsIgnoreCase("subscribe")) {
			return new BasicHttpRequest(method, uri);
		}
		else if (method.equalsIgnoreCase("unsubscribe")) {
			return new BasicHttpRequest(method, uri);
		}
		return super.newHttpRequest(method, uri);
	}
	
	@Override
	public HttpRequest newHttpRequest(RequestLine requestLine) throws MethodNotSupportedException {
		if (requestLine.getMethod().equalsIgnoreCase("notify")) {
			return new BasicHttpEntityEnclosingRequest(requestLine);
		}
		else if (requestLine.getMethod().equalsIgnoreCase("subscribe")) {
			return new BasicHttpRequest(requestLine);
		}
		else if (requestLine.getMethod().equalsIgnoreCase("unsubscribe")) {
			return new BasicHttpRequest(requestLine);
		}
		return super.newHttpRequest(requestLine);
	}

}
