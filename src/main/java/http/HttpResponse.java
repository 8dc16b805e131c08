/*
 * Read view of an HTTP response: its content length, the content headers as buffers, the trailer
 * fields and a stream for the body.
 */
package http;

import java.io.InputStream;

import buffer.Buffer;
import fields.FieldMap;

public interface HttpResponse {
	public long getContentLength();

	public Buffer getContentType();

	public Buffer getContentEncoding();

	public Buffer getContentLanguage();

	public Buffer getContentLocation();

	public Buffer getContentMD5();

	public FieldMap getTrailers();

	public InputStream getInputStream();
}
